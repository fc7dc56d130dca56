<#include "Types.ftl">
<@header/>
<@protoImports/>
<#list classes as clazz>

export interface ${clazz.simpleName} {
<#list methods as method><#if declaredBy(method, clazz)>
<@doc method "\t"/>
	${method.name}(${tsParams(method)}): void;
</#if></#list>
}
</#list>
