/*
 * Points the record screen at the play history by changing one inherited field.
 */
package com.rentenia.life1818.ui;

/**
 * ShareRecordActivity's screen over the play history.
 */
public class PlayRecordActivity extends ShareRecordActivity {
	{
		// Instance initializers run after the superclass constructor, so table is already
		// playrecord before any lifecycle callback runs.
		table = "playrecord";
	}
}
