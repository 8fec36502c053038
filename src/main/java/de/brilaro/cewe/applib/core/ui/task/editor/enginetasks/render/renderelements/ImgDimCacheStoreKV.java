/*
 * Stores image dimensions in a key-value store named by an alias, one entry per uri under "dim"
 * plus the uri. Each entry holds width, height and, when an entity is given, its last-modified
 * time. Every put and get first runs checkInit, which wipes the store if its saved version does
 * not match STORE_CONTENT_VERSION. Each operation opens its own session and closes it in a finally
 * block.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTLastMod;

public class ImgDimCacheStoreKV implements ImgDimCache {
	/**
	 * Changing this number makes the next access to any existing store wipe its entries.
	 */
	private static final int STORE_CONTENT_VERSION=2;
	private final String mAlias;

	public ImgDimCacheStoreKV(String alias) {
		mAlias=alias;
	}

	@Override
	public void putDimension(String uri, DTO entity, Dimension dim) {
		checkInit();
		Session s= SessionManager.createSession(mAlias);
		try{
			Entry e=new Entry();

			if (entity!=null) {
				e.setLong("lastModified",entity.get(DTLastMod.class).get());
			}
			e.setInt("width",dim.getWidth());
			e.setInt("height",dim.getHeight());
			s.put("dim"+uri,e);

		}finally {
			s.close();
		}
	}

	@Override
	public Dimension getDimension(String uri, DTO entity) {
		checkInit();

		Session s=SessionManager.createSession(mAlias);
		try{
			Result result=s.get("dim"+uri);
			if (result == null) {
				return null;
			}

			// An entry whose lastModified differs from the entity's, such as a file edited after
			// it was cached, counts as a miss; with a null entity the time is not checked.
			if (entity!=null) {
				long lastMod=result.getLong("lastModified");
				if (lastMod!=entity.get(DTLastMod.class).get()) {
					return null;
				}
			}

			int width =  result.getInteger("width");
			int height =  result.getInteger("height");

			return new Dimension(width,height);
		}finally {
			s.close();
		}
	}


	private void checkInit() {
		Session other=SessionManager.createSession(mAlias);
		try{
			Result r=other.get("version");
			// A missing or mismatching "version" entry clears the store, and the current version is
			// then written so later accesses keep the content.
			boolean current=false;
			if (r!=null) {
				final int version = r.getInteger("version");
				current = version == STORE_CONTENT_VERSION;
			}
			if (!current) {
				other.removeAll();
				Entry v=new Entry();
				v.setInt("version",STORE_CONTENT_VERSION);
				other.put("version",v);
			}

		}finally{
			other.close();
		}

	}

}
