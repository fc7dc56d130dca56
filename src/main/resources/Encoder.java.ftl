<#include "Types.ftl">
package ${namespace};

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

<@header/>
public class Encoder {
	static public final Encoder instance = new Encoder();
<#assign puts = {"byte": "put", "short": "putShort", "int": "putInt", "long": "putLong", "float": "putFloat", "double": "putDouble"}>
<#list classes as clazz>

	static public final class ${clazz.simpleName}Encoder {
		private final Logger logger = LoggerFactory.getLogger(${clazz.simpleName}Encoder.class);
<#list methods as method><#if declaredBy(method, clazz)>
<#assign ps = params(method) id = method?index?c size = "4">

<@doc method "\t\t"/>
		public byte[] ${method.name}(<#list ps as p>final ${javaType(p)} ${name(p)}<#sep>, </#list>) {
<#list ps as p>
<#if kind(p.type) == "String">
			byte[] ${name(p)}Bytes = ${name(p)} == null ? new byte[0] : ${name(p)}.getBytes(java.nio.charset.StandardCharsets.UTF_8);
<#assign size += " + 4 + " + name(p) + "Bytes.length">
<#elseif kind(p.type) == "proto">
			byte[] ${name(p)}Bytes = ${name(p)}.toByteArray();
<#assign size += " + 4 + " + name(p) + "Bytes.length">
<#else>
<#assign size += " + " + sizes[kind(p.type)]>
</#if>
</#list>
			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(${size});
			// write message id ${id}
			buffer.putInt(${id});
<#list ps as p>
<#if kind(p.type) == "boolean">
			buffer.put((byte) (${name(p)} ? 1 : 0));
<#elseif puts[kind(p.type)]??>
			buffer.${puts[kind(p.type)]}(${name(p)});
<#else>
			buffer.putInt(${name(p)}Bytes.length).put(${name(p)}Bytes);
</#if>
</#list>
			logger.debug("*** encode message name={}.{}(<#list ps as p>${name(p)}={}<#sep>, </#list>) id={} size={} ***", "${clazz.simpleName}", "${method.name}"<#list ps as p>, ${name(p)}</#list>, ${id}, buffer.capacity());
			return buffer.array();
		}
</#if></#list>
	}
</#list>

<#list classes as clazz>
	public final ${clazz.simpleName}Encoder ${clazz.simpleName?uncap_first} = new ${clazz.simpleName}Encoder();
</#list>
}
