<#include "Types.ftl">
<@header/>
<@protoImports/>

export class Encoder {
	isDebug = false;
<#list classes as clazz>
	readonly ${clazz.simpleName?uncap_first} = new ${clazz.simpleName}Encoder(this);
</#list>
}
<#list classes as clazz>

export class ${clazz.simpleName}Encoder {
	constructor(private readonly encoder: Encoder) {
	}
<#list methods as method><#if declaredBy(method, clazz)>
<#assign ps = params(method) id = method?index?c>

<@doc method "\t"/>
	${method.name}(${tsParams(method)}): Uint8Array {
		// write message id
		const stream = new MessageWriter();
		stream.writeInt32(${id});
<#list ps as p>
<#if kind(p.type) == "proto">
		stream.writeBytes(${p.type.simpleName}.encode(${name(p)}).finish());
<#else>
		stream.write${ioNames[kind(p.type)]}(${name(p)});
</#if>
</#list>
		if (this.encoder.isDebug)
			console.log("[" + new Date().toISOString() + "] *** client call ${clazz.simpleName}.${method.name}(" + ${logArgs(method, "")} + ") id=${id} size=" + stream.length + " ***");
		return stream.toArray();
	}
</#if></#list>
}
</#list>

/**
 * Writes the message format: big-endian numbers, and a 4-byte length before the bytes of a string
 * or of a protobuf message.
 */
class MessageWriter {
	private view = new DataView(new ArrayBuffer(64));
	length = 0;

	private reserve(size: number): number {
		if (this.length + size > this.view.byteLength) {
			const bigger = new Uint8Array(Math.max(this.view.byteLength * 2, this.length + size));
			bigger.set(new Uint8Array(this.view.buffer, 0, this.length));
			this.view = new DataView(bigger.buffer);
		}
		this.length += size;
		return this.length - size;
	}

	writeByte(value: number) {
		this.view.setInt8(this.reserve(1), value);
	}

	writeBoolean(value: boolean) {
		this.writeByte(value ? 1 : 0);
	}

	writeInt16(value: number) {
		this.view.setInt16(this.reserve(2), value);
	}

	writeInt32(value: number) {
		this.view.setInt32(this.reserve(4), value);
	}

	writeLong(value: number) {
		this.view.setBigInt64(this.reserve(8), BigInt(value));
	}

	writeFloat(value: number) {
		this.view.setFloat32(this.reserve(4), value);
	}

	writeDouble(value: number) {
		this.view.setFloat64(this.reserve(8), value);
	}

	writeString(value: string) {
		this.writeBytes(new TextEncoder().encode(value));
	}

	writeBytes(value: Uint8Array) {
		this.writeInt32(value.length);
		const offset = this.reserve(value.length);
		new Uint8Array(this.view.buffer).set(value, offset);
	}

	toArray(): Uint8Array {
		return new Uint8Array(this.view.buffer.slice(0, this.length));
	}
}
