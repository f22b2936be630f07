/*
 * Mutable holder of one infrared signal: carrier frequency, period and tolerance, repeat count and
 * a timing frame. It is built either empty and filled through setters, or from an HtcIrData
 * result. toString writes each field on its own line, followed by the frame entries.
 */
package com.draviria.apple1.ir;

import com.htc.htcircontrol.HtcIrData;

import java.util.Arrays;

/**
 * Encapsulates an infrared code for transmission.
 *
 */
public class IrCode {
	
	private int frequency;
	private int period;
	private int periodTolerance;
	private int repeatCount;
	private int[] frame;
	private String label = "";
	
	/**
	 * Leaves frame null until setFrame is called, and toString throws NullPointerException in its
	 * loop before then.
	 */
	public IrCode() { }
	
	//HTC code
	public IrCode(HtcIrData irData) {
		this.frequency = irData.getFrequency();
		this.period = irData.getPeriod();
		this.periodTolerance = irData.getPeriodTolerance();
		this.repeatCount = irData.getRepeatCount();
		this.frame = irData.getFrame();
		// An odd-length frame is padded with a trailing 0, so the frame always has an even length:
		// 67 entries become 68, with the last set to 0. An even-length array taken from irData is
		// kept as it is.
		int length = frame.length;
		if (length % 2 != 0) {
			frame = Arrays.copyOf(frame, length + 1);
			frame[length] = 0;
		}
	}
	
	public int getRepeatCount() {
		return this.repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to it show up here, and the constructor's
	 * even-length padding is not applied.
	 */
	public void setFrame(int[] frame) {
		this.frame = frame;
	}

	public int getFrequency() {
		return this.frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public int[] getFrame() {
		return frame;
	}

	public void setPeriodTolerance(int periodTolerance) {
		this.periodTolerance = periodTolerance;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Frequency: " + frequency);
		sb.append("\r\n");
		sb.append("Period: " + period);
		sb.append("\r\n");
		sb.append("Period Tolerance: " + periodTolerance);
		sb.append("\r\n");
		sb.append("Repeat Count: " + repeatCount);
		sb.append("\r\n");
		sb.append("Frame in microsec: ");
		sb.append("\r\n");
		for (int c : frame)
			sb.append(c + "  ");
		return sb.toString();
	}

}
