/*
 * Immutable holder of a puzzle's grid rows and columns, its move count and its time;
 * ComparatorScore ranks these objects by rows times columns, then by rows.
 */
package com.drameria.android.puzzle;

public class JigsawScore {
   //行
	private int rows;
	//列
	private int cols;
	//步骤
	private int moves;
	//时间
	private long time;

	//记录行、列、次数、时间的构造器
	public JigsawScore(int rows, int cols, int moves, long time) {
		this.rows = rows;
		this.cols = cols;
		this.moves = moves;
		this.time = time;
	}

	//返回行
	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getMoves() {
		return moves;
	}
	
	public long getTime(){
		return time;
	}
	
	

}
