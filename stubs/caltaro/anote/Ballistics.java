/*
 * Checks that a shell, fuze and charge are chosen and derives the maximum range from the charge.
 * It then reads the meteo values of the layer for the range and turns them into a range change, a
 * direction correction and a sight. When active is set, the entered corrections are used instead
 * of the meteo values. The first failing check is reported in errorCode.
 */
package caltaro.anote;

import android.content.Context;

import java.util.ArrayList;

import trbw.note_2b14.R;

/**
 * STAND-IN, written from its callers (GrpActivity, MainTrgFire): the firing tables of each art
 * system are not in the project and no package serves them. It takes the inputs they set and
 * computes each output by a plain linear rule, so its numbers are not real firing data.
 * <p>
 * Table of a charge: maximum range MAX_RANGE[depth] (times the charge for the 2B14; halved for
 * direct fire, altitude 1), minimum a tenth of it; sight = range / (max / 1000) + site angle;
 * flight time 20 s at the maximum, in proportion below it. N (bandIndexC) is the time-fuze setting
 * (fuze 2): the flight time rounded.
 * <p>
 * Corrections: velocity deviation dV = OtklV + 0.1 * (TZ - 15) % gives -dV % of the range, the air
 * temperature deviation (layer tt, else MSR_TTT) -0.1 % per degree, the pressure deviation MSR_PPP
 * +0.1 % per mm; the wind of the layer (distance / 1000; yy = direction it blows to in big
 * divisions, ss in m/s) moves the shell by speed * flight time, along and across. Empty values are
 * 0 (standard). With active set the entered corrections baseCost (range) and costStep (direction)
 * are used instead. The heights (count2, phase) and enabled are taken but no rule uses them.
 * <p>
 * calculate() returns errorCode, 0 = OK, else 1-based into ErrRU: 1 no shell, 2 no fuze, 3 no
 * charge, 4 below the minimum, 5 above the maximum, 7 meteo not a number, 8 TZ or OtklV not a
 * number, 9 (results set) within 5 % of the maximum.
 */
public class Ballistics {

	static final int[] MAX_RANGE = {600, 4200, 8000};		// 2B14 per charge, 2B9, MT-12

	public Context context;
	public int mode, count, chargeCode, distance, angle, count2, phase, humidity, depth, altitude;
	public boolean active, enabled;
	public int baseCost, costStep;

	public int bandIndexA, bandIndexC, correctedRange, rangeChange, azimuthCorrection, rangePerMil, errorCode;
	public float flightTime;
	public String chargeName = "", assetName = "";

	private final ArrayList<String> tt, yy, ss;
	private final String pressure, airTemp, tz, otkl;

	public Ballistics(Context context, ArrayList<String> tt, ArrayList<String> yy, ArrayList<String> ss,
			String msrPPP, String msrTTT, String tz, String otkl) {
		this.context = context;
		this.tt = tt;
		this.yy = yy;
		this.ss = ss;
		pressure = msrPPP;
		airTemp = msrTTT;
		this.tz = tz;
		this.otkl = otkl;
	}

	public int calculate() {
		errorCode = 0;
		if (mode == 0) return errorCode = 1;
		if (depth < 2 && count == 0) return errorCode = 2;
		if (depth < 2 && chargeCode == 0) return errorCode = 3;
		if (depth < 2) chargeName = context.getResources().getStringArray(R.array.Zarad)[chargeCode];

		double max = MAX_RANGE[depth] * (depth == 0 ? chargeCode : 1) / (altitude == 1 ? 2.0 : 1.0);
		flightTime = (float) (20 * distance / max);
		double dV, dT, dP, wind, windDir;
		try {
			dV = num(otkl) + 0.1 * (num(tz) - 15);
		} catch (NumberFormatException e) {
			return errorCode = 8;
		}
		try {
			int layer = Math.min(distance / 1000, 18);
			dT = layer(tt, layer).isEmpty() ? num(airTemp) : num(layer(tt, layer));
			dP = num(pressure);
			wind = num(layer(ss, layer));
			windDir = num(layer(yy, layer));
		} catch (NumberFormatException e) {
			return errorCode = 7;
		}
		int circle = context.getSharedPreferences(context.getString(R.string.Pref_FileName), Context.MODE_PRIVATE)
				.getInt(context.getString(R.string.PrefBDU), 0) == 1 ? 6000 : 6400;
		double between = (windDir * 100 - angle) * 2 * Math.PI / circle;	// wind against the direction of fire
		if (active) {
			rangeChange = baseCost;
			azimuthCorrection = costStep;
		} else {
			rangeChange = (int) Math.round(distance * (-dV - 0.1 * dT + 0.1 * dP) / 100
					- wind * Math.cos(between) * flightTime);
			azimuthCorrection = distance > 0 ? (int) Math.round(-wind * Math.sin(between) * flightTime / distance * circle / (2 * Math.PI)) : 0;
		}
		correctedRange = distance + rangeChange;
		rangePerMil = (int) Math.round(max / 1000);
		bandIndexA = (int) Math.round(correctedRange / (max / 1000)) + humidity;
		bandIndexC = count == 2 ? Math.round(flightTime) : 0;
		assetName = String.format("%s %d %s %d %s %d", context.getString(R.string.Pric), bandIndexA,
				context.getString(R.string.deltaD), rangeChange, context.getString(R.string.deltaAz), azimuthCorrection);
		if (correctedRange < max / 10) return errorCode = 4;
		if (correctedRange > max) return errorCode = 5;
		if (correctedRange > max * 0.95) errorCode = 9;
		return errorCode;
	}

	private static String layer(ArrayList<String> list, int i) {
		return list == null || i < 0 || i >= list.size() ? "" : list.get(i);
	}

	private static double num(String s) {
		return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
	}
}
