<#include "Types.ftl">
package ${namespace};

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

<@header/>
public class Decoder<T> {
	static Logger logger = LoggerFactory.getLogger(Decoder.class);

<#list classes as clazz>
	public ${clazz.name?replace("$", ".")}<T> ${clazz.simpleName?uncap_first};
</#list>

	public void decode(T session, io.netty.buffer.ByteBuf buf) throws Exception {
		int id = buf.readInt();
		switch (id) {
<#assign reads = {"byte": "buf.readByte()", "boolean": "buf.readBoolean()", "short": "buf.readShort()", "int": "buf.readInt()", "long": "buf.readLong()",
	"float": "buf.readFloat()", "double": "buf.readDouble()", "String": "readUtf8(buf)"}>
<#list methods as method><#list classes as clazz><#if declaredBy(method, clazz)>
<#assign ps = params(method) field = clazz.simpleName?uncap_first>
			case ${method?index?c}:
<#list ps as p>
<#if kind(p.type) == "proto">
				${javaType(p)} p${method?index?c}_${p?index} = ${javaType(p)}.parseFrom(readProtoBytes(buf));
<#else>
				${kind(p.type)} p${method?index?c}_${p?index} = ${reads[kind(p.type)]};
</#if>
</#list>
				logger.debug("decode service ${clazz.simpleName}.${method.name}(<#list ps as p>{}<#sep>, </#list>)"<#list ps as p>, p${method?index?c}_${p?index}</#list>);
				if (this.${field} != null)
					this.${field}.${method.name}(session<#list ps as p>, p${method?index?c}_${p?index}</#list>);
				else
					logger.warn("${field} is missing.");
				break;
</#if></#list></#list>
		}
	}

	String readUtf8(io.netty.buffer.ByteBuf buf) {
		int length = buf.readInt();
		String content = buf.toString(buf.readerIndex(), length, io.netty.util.CharsetUtil.UTF_8);
		buf.readerIndex(buf.readerIndex() + length);
		return content;
	}

	byte[] readProtoBytes(io.netty.buffer.ByteBuf buf) {
		byte[] bytes = new byte[buf.readInt()];
		buf.readBytes(bytes);
		return bytes;
	}
}
