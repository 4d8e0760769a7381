/*
 * Callback interface for shop, parameter, item-list, link, return and score events.
 */
package com.bravaro.xinJiang;

public interface Handler_XJ {

	void handleShop();

	void handleParam(String paramName, String param);
	
	void handleItem(int[][] item);

	void handleLinked();

	void handleReturn();

	void handleScore(int mission, int score);

}
