/*
 * Holds two values of independent types, each of which can be read and replaced.
 */
package bralazo.util;

/**
 * Generic pair class.
 */
public class Pair<O1,O2>{
	private O1 first;
	private O2 second;
	public Pair(O1 o1,O2 o2){
		first= o1;
		second= o2;
	}
	public O1 getFirst(){
		return first;
	}
	public void setFirst(O1 o1){
		first= o1;
	}
	public O2 getSecond(){
		return second;
	}
	public void setSecond(O2 o2){
		second= o2;
	}
}
