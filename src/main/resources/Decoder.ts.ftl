<#include "Types.ftl">
<@header/>
<@protoImports/>
<#list classes as clazz>
import { ${clazz.simpleName} } from './${clazz.simpleName}';
</#list>

export class Decoder {
	isDebug = false;
<#list classes as clazz>
	${clazz.simpleName?uncap_first}?: ${clazz.simpleName};
</#list>

	decode(bytes: Uint8Array) {
		const stream = new MessageReader(bytes);
		while (stream.position < bytes.length) {
			// decode message stream
			const messageId = stream.readInt32();
			switch (messageId) {
<#list methods as method><#list classes as clazz><#if declaredBy(method, clazz)>
<#assign ps = params(method) id = method?index?c field = clazz.simpleName?uncap_first>
				case ${id}: { // ${clazz.simpleName}.${method.name}
<#list ps as p>
<#if kind(p.type) == "proto">
					const ${name(p)}_${id} = ${p.type.simpleName}.decode(stream.readBytes());
<#else>
					const ${name(p)}_${id} = stream.read${ioNames[kind(p.type)]}();
</#if>
</#list>
					if (this.isDebug)
						console.log("[" + new Date().toISOString() + "] *** server call ${clazz.simpleName}.${method.name}(" + ${logArgs(method, "_" + id)} + ") id=${id} size=" + bytes.length + " ***");
					if (this.${field})
						this.${field}.${method.name}(<#list ps as p>${name(p)}_${id}<#sep>, </#list>);
					break;
				}
</#if></#list></#list>
			}
		}
	}
}

/**
 * Reads the message format: big-endian numbers, and a 4-byte length before the bytes of a string
 * or of a protobuf message.
 */
class MessageReader {
	position = 0;
	private readonly view: DataView;

	constructor(private readonly bytes: Uint8Array) {
		this.view = new DataView(bytes.buffer, bytes.byteOffset, bytes.byteLength);
	}

	private skip(size: number): number {
		this.position += size;
		return this.position - size;
	}

	readByte(): number {
		return this.view.getInt8(this.skip(1));
	}

	readBoolean(): boolean {
		return this.readByte() != 0;
	}

	readInt16(): number {
		return this.view.getInt16(this.skip(2));
	}

	readInt32(): number {
		return this.view.getInt32(this.skip(4));
	}

	readLong(): number {
		return Number(this.view.getBigInt64(this.skip(8)));
	}

	readFloat(): number {
		return this.view.getFloat32(this.skip(4));
	}

	readDouble(): number {
		return this.view.getFloat64(this.skip(8));
	}

	readString(): string {
		return new TextDecoder().decode(this.readBytes());
	}

	readBytes(): Uint8Array {
		const length = this.readInt32();
		return this.bytes.subarray(this.skip(length), this.position);
	}
}
