/*
 * Parses one .proto file and renders each top-level message through a FreeMarker template into its
 * own TypeScript file. execute runs start and turns any exception into a build failure; start sets
 * up the template configuration, parses the file at path, then writes one file per message under
 * tsPath, in folders built from the proto package.
 */
package zy.maven.plugin.rpc;

import com.squareup.protoparser.MessageElement;
import com.squareup.protoparser.ProtoFile;
import com.squareup.protoparser.ProtoParser;
import com.squareup.protoparser.TypeElement;

import freemarker.template.Configuration;
import freemarker.template.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "proto", defaultPhase = LifecyclePhase.GENERATE_SOURCES, requiresProject = false)
public class ParseProtoMojo extends AbstractMojo {

	@Parameter
	public File path;
	@Parameter
	public File tsPath;
	@Parameter
	public File javaPath;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		// Any failure stops the build.
		try {
			start();
		} catch (Exception ex) {
			throw new MojoExecutionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the text after "name=" in the first argument that starts with name, e.g. "out=dir"
	 * with "out" gives "dir"; null when none matches.
	 */
	public String getArg(String arg[], String name) {
		for (String text : arg) {
			if (text.startsWith(name)) {
				return text.substring(name.length() + "=".length(), text.length());
			}
		}

		return null;
	}

	public void start() throws Exception {

		Configuration cfg = new Configuration(new Version("2.3.25"));
		// Templates load from the root of the context class path, so DTO.ts.ftl must be a resource
		// there.
		cfg.setClassLoaderForTemplateLoading(Thread.currentThread().getContextClassLoader(), "/");
		cfg.setDefaultEncoding("UTF-8");

		ProtoFile file = ProtoParser.parseUtf8(path);

		// Nested messages and enums are skipped here.
		for (TypeElement typeElement : file.typeElements()) {
			if (typeElement instanceof MessageElement) {
				Map<String, Object> model = new HashMap<>();
				// The template gets "namespace", null when the proto has no package, and "class",
				// the message element.
				model.put("namespace", file.packageName());
				model.put("class", typeElement);
				// Each message goes to tsPath plus its package as folders, e.g. package "a.b" and
				// message "User" give tsPath/a/b/User.ts; without a package, tsPath/User.ts.
				File dtoFile = new File(
						new File(tsPath.getPath() + File.separator + (file.packageName() == null ? "" : file.packageName().replace(".", "/"))),
						typeElement.name() + ".ts");
				// FileOutputStream does not create folders, so the package folders are made first.
				dtoFile.getParentFile().mkdirs();
				// An existing file is overwritten, and the writer is closed after each message.
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(dtoFile), "UTF-8")) {
					cfg.getTemplate("DTO.ts.ftl", "utf-8").process(model, writer);
					this.getLog().info("export " + dtoFile.getPath());
				}
			}
		}
	}
}
