package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Turns a project into XTCI order positions and adjusts them afterwards.
 */
public interface XTCIConverter
{

	/**
	 * Converts the project to one or more OrderPositions posted to XTCI
	 * 
	 * @param project the project to convert
	 * @param amount the ordered amount
	 * @return the resulting positions
	 * @throws Exception
	 */
	public List<OrderPosition> convert(CWProject<?> project, int amount) throws Exception;

	/**
	 * Postprocesses the positions to fit special XTCI needs.
	 * 
	 * @param positions the positions to process
	 * @param options optional options, may be null
	 */
	public List<OrderPosition> postProcessPositions(List<OrderPosition> positions, @Nullable Map<String, String> options) throws Exception;
}
