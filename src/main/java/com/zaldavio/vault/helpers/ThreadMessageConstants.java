/*
 * Int codes: ThreadActivity holds distinct codes, and Rotation holds angles in degrees, positive
 * for clockwise.
 */
package com.zaldavio.vault.helpers;

public class ThreadMessageConstants {

	public class ThreadActivity{
		
		public static final int LOAD_LIST = 0, ITHUMB = 2, LOAD = 3, VIDEO = 4, ZOOM = 5, LOAD_FAST = 6, ROTATE = 16, SKIP_VIDEO_ZOOM = 15, ADVANCE_SLIDE = 20, UPDATE_IMPORT_PROGRESS = 21, IMPORT_FINISHED=22;
		
	}
	
	public static class Rotation {
		
		public static final int CLOCKWISE = 90, COUNTERCLOCKWISE = -90;
		
	}
	
}
