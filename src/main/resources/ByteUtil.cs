
		// Reads and writes the message format: big-endian numbers, and a 4-byte length before the
		// bytes of a string or of a protobuf message.
		static int readInt32(MemoryStream stream) {
			return (stream.ReadByte() << 24) | (stream.ReadByte() << 16) | (stream.ReadByte() << 8) | stream.ReadByte();
		}

		static short readInt16(MemoryStream stream) {
			return (short) ((stream.ReadByte() << 8) | stream.ReadByte());
		}

		static long readLong(MemoryStream stream) {
			return ((long) readInt32(stream) << 32) | (uint) readInt32(stream);
		}

		static float readFloat(MemoryStream stream) {
			return BitConverter.ToSingle(BitConverter.GetBytes(readInt32(stream)), 0);
		}

		static double readDouble(MemoryStream stream) {
			return BitConverter.Int64BitsToDouble(readLong(stream));
		}

		static bool readBoolean(MemoryStream stream) {
			return stream.ReadByte() != 0;
		}

		static string readString(MemoryStream stream) {
			byte[] bytes = new byte[readInt32(stream)];
			stream.Read(bytes, 0, bytes.Length);
			return System.Text.Encoding.UTF8.GetString(bytes);
		}

		static T readProto<T>(MemoryStream stream) {
			byte[] bytes = new byte[readInt32(stream)];
			stream.Read(bytes, 0, bytes.Length);
			return ProtoBuf.Serializer.Deserialize<T>(new MemoryStream(bytes));
		}

		static void writeByte(MemoryStream stream, byte value) {
			stream.WriteByte(value);
		}

		static void writeBoolean(MemoryStream stream, bool value) {
			stream.WriteByte((byte) (value ? 1 : 0));
		}

		static void writeInt16(MemoryStream stream, short value) {
			stream.WriteByte((byte) (value >> 8));
			stream.WriteByte((byte) value);
		}

		static void writeInt32(MemoryStream stream, int value) {
			stream.WriteByte((byte) (value >> 24));
			stream.WriteByte((byte) (value >> 16));
			stream.WriteByte((byte) (value >> 8));
			stream.WriteByte((byte) value);
		}

		static void writeLong(MemoryStream stream, long value) {
			writeInt32(stream, (int) (value >> 32));
			writeInt32(stream, (int) value);
		}

		static void writeFloat(MemoryStream stream, float value) {
			writeInt32(stream, BitConverter.ToInt32(BitConverter.GetBytes(value), 0));
		}

		static void writeDouble(MemoryStream stream, double value) {
			writeLong(stream, BitConverter.DoubleToInt64Bits(value));
		}

		static void writeString(MemoryStream stream, string value) {
			byte[] bytes = value == null ? new byte[0] : System.Text.Encoding.UTF8.GetBytes(value);
			writeInt32(stream, bytes.Length);
			stream.Write(bytes, 0, bytes.Length);
		}

		static void writeProto<T>(MemoryStream stream, T value) {
			MemoryStream proto = new MemoryStream();
			ProtoBuf.Serializer.Serialize<T>(proto, value);
			writeInt32(stream, (int) proto.Length);
			stream.Write(proto.ToArray(), 0, (int) proto.Length);
		}
