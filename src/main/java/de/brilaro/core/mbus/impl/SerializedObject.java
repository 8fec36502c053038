/*
 * Turns a value into bytes at construction and builds a new object from those bytes on each read.
 * Strings are stored as a length-prefixed byte array, floats through DataOutputStream, and
 * Externalizable or Serializable objects through object streams. Null is kept as a flag with no
 * bytes, and any other type throws at construction.
 */
package de.brilaro.core.mbus.impl;

import de.brilaro.core.io.ByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializedObject {
	private final boolean isNull;
	private final byte[] data;
	private final Class<?> clazz;

	public SerializedObject(Object obj) {

		if (obj == null) {
			isNull = true;
			data = null;
			clazz = null;
		} else {
			clazz = obj.getClass();
			isNull = false;
			try {
				data = serialize(obj);
			} catch (IOException ex) {
				// An IOException becomes a RuntimeException, so creating the MethodCall, and with
				// it the proxy call, fails at once.
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * The branch is chosen by the class recorded at construction, which matches the branch
	 * serialize took.
	 */
	Object read() throws IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		if (isNull) {
			return null;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		if (clazz == float.class || clazz == Float.class) {
			DataInputStream din = new DataInputStream(bin);
			float val = din.readFloat();
			return val;
		} else if (clazz == String.class) {
			DataInputStream din = new DataInputStream(bin);
			int len = din.readInt();
			byte[] strData = new byte[len];
			din.read(strData);
			din.close();
			String val = new String(strData);
			return val;
		} else if (Externalizable.class.isAssignableFrom(clazz)) {
			ObjectInputStream ois = new ObjectInputStream(bin);
			// Requires a public no-argument constructor; the new object is then filled from the
			// stream by readExternal.
			Externalizable res = (Externalizable) clazz.newInstance();
			res.readExternal(ois);
			return res;
		} else if (Serializable.class.isAssignableFrom(clazz)) {
			ObjectInputStream ois = new ObjectInputStream(bin);
			return ois.readObject();
		}
		throw new RuntimeException("obviously something new has been serialized but the read method has not been updated for that");

	}

	private byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Class<?> clazz = obj.getClass();
		if (clazz == float.class || clazz == Float.class) {
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeFloat((Float) obj);
			dout.close();
			return bout.toByteArray();
		} else if (clazz == String.class) {
			DataOutputStream dout = new DataOutputStream(bout);
			// Uses the platform default charset on both sides. For example, a string that encodes
			// to 5 bytes is stored as 9 bytes: the int 5, then the 5 bytes.
			byte[] strData = ((String) obj).getBytes();
			dout.writeInt(strData.length);
			dout.write(strData);
			dout.close();
			return bout.toByteArray();
		} else if (Externalizable.class.isAssignableFrom(clazz)) {
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			((Externalizable) obj).writeExternal(oos);
			oos.close();
			return bout.toByteArray();
		} else if (Serializable.class.isAssignableFrom(clazz)) {
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			oos.writeObject(obj);
			oos.close();
			return bout.toByteArray();
		}
		throw new RuntimeException(
				"only native/primitive types are supported or externalizable/serializable, but not "
						+ clazz);

	}
}
