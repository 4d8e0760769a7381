package com.bravaro.xinJiang;

public interface Handler_XJ {

	void handleShop();

	void handleParam(String value, String s);
	
	void handleItem(int[][] a_data);

	void handleLinked();

	void handleReturn();

	void handleScore(int score, int tI);

}
