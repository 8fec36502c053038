/*
 * Lets an application hold a MaicService; the getter may throw InterruptedException while waiting.
 */
package de.brilaro.cewe.applib_book;

import de.brilaro.cewe.applib_book.maic.model.MaicService;

public interface MaicApplication {

	public void setMaicService(
		MaicService maicService);

	public MaicService getMaicService() throws InterruptedException;
}
