/*
 * Plain holder with getters and setters for a video's name and cover-image URL; it has no fields
 * for the url or state columns of the table.
 */
package com.rentenia.entity;

/**
 * A row of the download table: the video's name and cover.
 */
public class download {
	private String videoname;
	private String videoimgurl;

	public String getVideoname() {
		return videoname;
	}

	public void setVideoname(String videoname) {
		this.videoname = videoname;
	}

	public String getVideoimgurl() {
		return videoimgurl;
	}

	public void setVideoimgurl(String videoimgurl) {
		this.videoimgurl = videoimgurl;
	}
}
