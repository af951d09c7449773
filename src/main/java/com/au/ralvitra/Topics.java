/*
 * Holds a list of named, coloured topics and serializes it as a count followed by each topic's UTF
 * name and int colour. Topic and Topics implement the AbstractMessage load/store pair. getHashCode
 * caches a CRC32 of the stored form, and load and addTopic clear that cache.
 */
package com.au.ralvitra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class Topics extends AbstractMessage {
	
	public static class Topic extends AbstractMessage {
		String name;
		int color;
		
		public Topic(String name, int color) {
			this.color = color;
			this.name = name;
		}
		
		protected Topic(DataInputStream in) throws IOException {
			load(in);
		}
		
		@Override
		protected void load(DataInputStream in) throws IOException {
			name = in.readUTF();
			color = in.readInt();
		}

		@Override
		protected void store(DataOutputStream out) throws IOException {
			out.writeUTF(name);
			out.writeInt(color);
		}
		
		public String getName() {
			return name;
		}
		
		public int getColor() {
			return color;
		}
	}

	ArrayList<Topic> topics;
	Long hash;
	
	public Topics() {
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		// The list is reused and cleared, so a load replaces the earlier contents rather than
		// adding to them.
		if (topics == null) {
			topics = new ArrayList<Topic>();
		} else {
			topics.clear();
		}
		int n = in.readInt();
		Topic t;
		for (int i=0; i<n; i++) {
			t = new Topic(in);
			topics.add(t);
		}
		hash = null;
	}

	public void addTopic(String name, int color) {
		// Null or empty names are skipped, though the hash cache is still cleared.
		if (name != null && name.length() > 0) {
			if (topics == null) {
				topics = new ArrayList<Topic>();
			}
			Topic t = new Topic(name, color);
			topics.add(t);
		}
		hash = null;
	}

	@Override
	public void store(DataOutputStream out) throws IOException {
		if (topics == null) {
			// A list never created is written as count 0, so reading it back gives an empty list.
			out.writeInt(0);
		} else {
			out.writeInt(topics.size());
			for (int i=0; i<topics.size(); i++) {
				topics.get(i).store(out);
			}
		}
	}

	/**
	 * Returns the CRC32 of the stored topics, -2 if there are none or -1 if storing them failed
	 */
	public long getHashCode(){
		long rv = -1;
		if (hash != null) {
			rv = hash;
		} else {
			if (topics == null || topics.isEmpty()) {
				// The -2 result is not cached and is worked out again on every call.
				rv = -2;
			} else {
				// Hashes the same bytes that store writes. On IOException nothing is cached and -1
				// is returned.
				try {
					CRC32 crc = new CRC32();
					ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
					DataOutputStream dout = new DataOutputStream(bout);
					store(dout);
					dout.close();
					crc.update(bout.toByteArray());
					hash = crc.getValue();
					rv = hash;
				} catch (IOException e) {
				}
			}
		}
		return rv;
	}

	/**
	 * Returns the live list, which is null until load or addTopic creates it.
	 */
	public ArrayList<Topic> getTopicList() {
		return topics;
	}
}
