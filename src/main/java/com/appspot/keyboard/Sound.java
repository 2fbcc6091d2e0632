package com.appspot.keyboard;

import java.util.ArrayList;

/**
 * A built-in sound: its samples are the raw resources fileName + note, one for each of notes.
 */
public class Sound {
	String manufactor;
	String fileName;
	String equiment;
	ArrayList<Integer> notes;
	int id;
}
