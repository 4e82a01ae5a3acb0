package caltaro.anote;

import android.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import trbw.common.AimingCalculator;
import trbw.common.ResultListAdapter;
import trbw.common.RouteCalculator;
import trbw.note_2b14.R;

/**
 * Screen for fire correction. It turns typed target coordinates into range and direction
 * corrections, and intersects directions from two observation points into target coordinates.
 * Results are kept in parallel lists (aimLabels, aimNames, aimX, aimZ, aimHemi, aimFlags), which
 * the adapter shows row by row.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {


    int calcX;
    int mode;
    int artSys;
    int azOffset;
    public int circleDivs;
    public String fireName;
    public String fpCode2;
    public String batteryNo;
    public String fpCode4;

    public int fireMode;

    public int fireCode;

    public Spinner altSpinner;
    public EditText altTrgX;
    public EditText altTrgY;
    public EditText altTrgNz;
    public EditText altTrgH;

    String codeK;
    String codeL;
    String codeM;
    String codeN;

    boolean ready;
    boolean busy;


    /**
     * Point lists read in Pr2_CalculateKrd. Each is indexed by spinner position minus one, because
     * position 0 of fuzeSpinner and ammoTypeSpinner means no point chosen. Entries of baseAtList,
     * entryLabels and elevationList are parsed as int.
     */
    ArrayList<Integer> codeValues = null;
    ArrayList<String> entryLabels = null;
    ArrayList<String> baseAtList = null;
    ArrayList<String> elevationList = null;
    ArrayList<String> azNames = null;
    ArrayList<String> entryIcons = null;
    ArrayList<String> itemList;

    /**
     * Correction rows. Every successful calculation appends one entry to each of these lists, so
     * they keep the same length.
     */
    ArrayList<String> aimLabels = null;
    ArrayList<String> aimNames = null;
    ArrayList<String> aimX = null;
    ArrayList<String> aimZ = null;
    /**
     * Index 0 holds the base range and later entries hold the range of each correction. It must be
     * non-empty before any correction is computed.
     */
    ArrayList<Integer> aimHemi = null;
    /**
     * Index 0 holds the base direction. In mode 1 later entries hold the running goniometer
     * setting, otherwise the raw azimuth.
     */
    ArrayList<Integer> aimFlags = null;

    ArrayList<String> argList1 = null;
    ArrayList<String> argList2 = null;
    ArrayList<String> argList3 = null;

    ResultListAdapter adapter = null;

    String commentText = "";
    Spinner ammoTypeSpinner;
    Spinner shellSpinner;
    Spinner zarSpinner;
    Spinner fuzeSpinner;
    Spinner fpSpinner;
    Spinner sectorSpinner;

    ImageView arrowImage;

    Spinner vsSpinner;
    Spinner correctionSpinner;
    Spinner secondSpinner;
    Spinner snarSpinner;
    Spinner ammoSpinner;

    EditText azimuthText;
    EditText leftMinuteInput;
    EditText angleInput;
    EditText deltaInput;
    EditText distText;
    EditText heightInput;


    TextView headerView;


    String currentLabel;

    /**
     * Stays -1 until the first correction in mode 1 fills it.
     */
    int goniometerValue = -1;

    ViewFlipper flipper;
    LinearLayout contentLayout;

    /**
     * Computes one correction from the typed target, taking the hemisphere from altSpinner. On any
     * failure a toast is shown and the lists and inputs stay unchanged.
     */
    public void Pr1_Calculate(View parentView) {
        // Функция расчета поправок из координат

        if (!ready) return;
        int i;
        AimingCalculator calc;


        // X and the altTrgNz field are required; altTrgY and altTrgH may be empty.
        if (altTrgX.getText().toString().trim().length() < 1) {
            altTrgX.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (altTrgNz.getText().toString().trim().length() < 1) {
            altTrgNz.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        calc = new AimingCalculator();

        // читаем гео данные
        calc.circleDivs = circleDivs;
        calc.fireName = fireName;
        calc.fpCode2 = fpCode2;
        calc.batteryNo = batteryNo;
        calc.fpCode4 = fpCode4;

        // читаем данные цели
        calc.targetX = altTrgX.getText().toString().trim();
        calc.targetZone = altTrgY.getText().toString().trim();
        calc.targetY = altTrgNz.getText().toString().trim();
        // An empty target height falls back to heightInput.
        if (altTrgH.getText().toString().trim().isEmpty())
            calc.targetHeight = heightInput.getText().toString().trim();
        else calc.targetHeight = altTrgH.getText().toString().trim();

        calc.fireCode = fireCode;
        calc.hemisphere = (int) altSpinner.getSelectedItemPosition();

        calc.fireMode = fireMode;

        i = calc.calculate();


        if (i != 0) {
            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            // errorCode is 1-based into FaultCod. Out-of-range codes get a generic message instead
            // of an index error.
            if (calc.errorCode > 0 && calc.errorCode <= errorList.length)
                toast = Toast.makeText(getApplicationContext(), errorList[calc.errorCode - 1],
                        Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), "Krd: Error",
                        Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Ballistics pch = new Ballistics(this, argList1, argList2, argList3, codeK, codeL, codeM, codeN);

        pch.mode = (int) snarSpinner.getSelectedItemPosition();

        pch.count = (int) secondSpinner.getSelectedItemPosition();
        pch.chargeCode = (int) zarSpinner.getSelectedItemPosition();


        pch.distance = aimHemi.get(0) + computeDeviation(0) + aimHemi.get(0) - calc.range;
        pch.count2 = calc.count2;
        pch.angle = calc.azimuth;
        pch.phase = calc.phase;
        pch.humidity = calc.humidity;
        pch.depth = artSys;
        pch.altitude = (int) vsSpinner.getSelectedItemPosition();
        pch.enabled = true;

        i = pch.calculate();

        // errorCode 9 from Ballistics does not stop the correction; any other positive result
        // does.
        if (i > 0 && pch.errorCode !=  9) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getStringArray(R.array.ErrRU)[pch.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        // The correction number is the list size before this correction's range is appended. With
        // only the base entry present, the first correction is numbered 1. fireMode 2 writes Y
        // before the zone and appends N for hemisphere position 0, S otherwise.
        if (fireMode < 2) aimLabels.add(calc.targetX + "  "
                + calc.targetZone + " "
                + calc.targetY + "    "
                + getResources().getString(R.string.FireCorr) + String.format("%d", (int) aimHemi.size()));

        if (fireMode == 2) {
            String q;
            if (((int) calc.hemisphere) == 0) q = "N";
            else q = "S";
            aimLabels.add(calc.targetX + "  "
                    + calc.targetY + " "
                    + calc.targetZone + q + "    "
                    + getResources().getString(R.string.FireCorr) + String.format("%d", (int) aimHemi.size()));
        }

        String s =
                getResources().getString(R.string.deltaD)
                        + String.format(" %d", aimHemi.get(0) - calc.range) +
                        " " + getResources().getString(R.string.Pric) + String.format("  %d", pch.bandIndexA);
        if (pch.bandIndexC > 0) s = s + String.format("  N: %d", pch.bandIndexC);
        aimNames.add(s);
        // Appended after the label was built, so the number shown above does not count this entry.
        aimHemi.add((int) (calc.range));


        int tmpGoniometer;
        if (mode != 1) {
            aimX.add(getDirectionText(aimFlags.get(0), calc.azimuth));
            aimFlags.add(calc.azimuth);
            tmpGoniometer = 0;

        } else {

            String s1 = (getDirectionText(aimFlags.get(0), calc.azimuth));
            int azDiff = getSignedOffset(aimFlags.get(0), calc.azimuth);
            // Adds the signed offset to the last goniometer setting and wraps the sum into
            // 0..100*circleDivs-1. One step only handles a single turn. Example with circleDivs
            // 60: 5900 + 200 = 6100 becomes 100.
            tmpGoniometer = azDiff + (int) aimFlags.get(aimFlags.size() - 1);
            if (tmpGoniometer >= 100 * circleDivs) tmpGoniometer -= 100 * circleDivs;
            if (tmpGoniometer < 0) tmpGoniometer += circleDivs * 100;
            aimFlags.add(tmpGoniometer);

            goniometerValue = Fireposition.computeAimingIndex(tmpGoniometer, azOffset, circleDivs);

            // Shown as two two-digit groups, so 1234 prints as 12-34.
            aimX.add(s1 + "\n" + getResources().getString(R.string.Goniometer)
                    + String.format("%02d-%02d",
                    (int) (goniometerValue / 100),
                    (int) (goniometerValue % 100)));

        }

        String s2 = getResources().getString(R.string.SummCorr) + "  "
                + String.format("%s %d   ",
                getResources().getString(R.string.deltaD),
                (pch.correctedRange - aimHemi.get(0))) + ",  "
                + getResources().getString(R.string.deltaAz)
                + " " + (tmpGoniometer - aimFlags.get(0));

        aimZ.add(s2);

        // Refreshed only after all lists have grown, so the adapter never sees them with differing
        // lengths.
        adapter.notifyDataSetChanged();

        // Inputs are cleared only on success, so a failed entry can be edited and retried.
        altTrgX.setText("");
        altTrgNz.setText("");
        altTrgY.setText("");
        altTrgH.setText("");
        updateImageVisibility();
        hideKeyboard();

        arrowImage.setVisibility(View.VISIBLE);

        commentText = pch.assetName;

    }

    /**
     * Offers deletion only when there is more than the base row, so the base row at index 0 stays.
     */
    public void Pr1_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();

        }
        return;
    }

    /**
     * Same steps as Pr1_Calculate, except the hemisphere comes from correctionSpinner, which
     * Pr2_CalculateKrd sets from its result.
     */
    public void Pr2_CalculateCorrecture(View parentView) {
        // Функция расчета поправок из координат

        if (!ready) return;
        int i;
        AimingCalculator calc;


        if (altTrgX.getText().toString().trim().length() < 1) {
            altTrgX.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (altTrgNz.getText().toString().trim().length() < 1) {
            altTrgNz.requestFocus();
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }

        calc = new AimingCalculator();

        // читаем гео данные
        calc.circleDivs = circleDivs;
        calc.fireName = fireName;
        calc.fpCode2 = fpCode2;
        calc.batteryNo = batteryNo;
        calc.fpCode4 = fpCode4;

        // читаем данные цели
        calc.targetX = altTrgX.getText().toString().trim();
        calc.targetZone = altTrgY.getText().toString().trim();
        calc.targetY = altTrgNz.getText().toString().trim();
        if (altTrgH.getText().toString().trim().isEmpty())
            calc.targetHeight = heightInput.getText().toString().trim();
        else calc.targetHeight = altTrgH.getText().toString().trim();

        calc.fireCode = fireCode;
        calc.hemisphere = (int) correctionSpinner.getSelectedItemPosition();

        calc.fireMode = fireMode;

        i = calc.calculate();

        if (i != 0) {
            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            if (calc.errorCode > 0 && calc.errorCode <= errorList.length)
                toast = Toast.makeText(getApplicationContext(), errorList[calc.errorCode - 1],
                        Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), "Krd: Error",
                        Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Ballistics pch = new Ballistics(this, argList1, argList2, argList3, codeK, codeL, codeM, codeN);

        pch.mode = (int) snarSpinner.getSelectedItemPosition();

        pch.count = (int) secondSpinner.getSelectedItemPosition();
        pch.chargeCode = (int) zarSpinner.getSelectedItemPosition();


        pch.distance = aimHemi.get(0) + computeDeviation(0) + aimHemi.get(0) - calc.range;
        pch.count2 = calc.count2;
        pch.angle = calc.azimuth;
        pch.phase = calc.phase;
        pch.humidity = calc.humidity;
        pch.depth = artSys;
        pch.altitude = (int) vsSpinner.getSelectedItemPosition();
        pch.enabled = true;

        i = pch.calculate();

        if (i > 0 && pch.errorCode != 9) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getStringArray(R.array.ErrRU)[pch.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        if (fireMode < 2) aimLabels.add(calc.targetX + "  "
                + calc.targetZone + " "
                + calc.targetY + "    "
                + getResources().getString(R.string.FireCorr) + String.format("%d", (int) aimHemi.size()));

        if (fireMode == 2) {
            String q;
            if (((int) calc.hemisphere) == 0) q = "N";
            else q = "S";
            aimLabels.add(calc.targetX + "  "
                    + calc.targetY + " "
                    + calc.targetZone + q + "    "
                    + getResources().getString(R.string.FireCorr) + String.format("%d", (int) aimHemi.size()));
        }

        String s =
                getResources().getString(R.string.deltaD)
                        + String.format(" %d", aimHemi.get(0) - calc.range) +
                        " " + getResources().getString(R.string.Pric) + String.format("  %d", pch.bandIndexA);
        if (pch.bandIndexC > 0) s = s + String.format("  N: %d", pch.bandIndexC);
        aimNames.add(s);
        aimHemi.add((int) (calc.range));


        int tmpGoniometer;
        if (mode != 1) {
            aimX.add(getDirectionText(aimFlags.get(0), calc.azimuth));
            aimFlags.add(calc.azimuth);
            tmpGoniometer = 0;

        } else {

            String s1 = (getDirectionText(aimFlags.get(0), calc.azimuth));
            int azDiff = getSignedOffset(aimFlags.get(0), calc.azimuth);
            tmpGoniometer = azDiff + (int) aimFlags.get(aimFlags.size() - 1);
            if (tmpGoniometer >= 100 * circleDivs) tmpGoniometer -= 100 * circleDivs;
            if (tmpGoniometer < 0) tmpGoniometer += circleDivs * 100;
            aimFlags.add(tmpGoniometer);

            goniometerValue = Fireposition.computeAimingIndex(tmpGoniometer, azOffset, circleDivs);

            aimX.add(s1 + "\n" + getResources().getString(R.string.Goniometer)
                    + String.format("%02d-%02d",
                    (int) (goniometerValue / 100),
                    (int) (goniometerValue % 100)));

        }

        String s2 = getResources().getString(R.string.SummCorr) + "  "
                + String.format("  %s %d   ",
                getResources().getString(R.string.deltaD),
                (pch.correctedRange - aimHemi.get(0))) + ", "
                + getResources().getString(R.string.deltaAz)
                + " " + (tmpGoniometer - aimFlags.get(0));

        aimZ.add(s2);

        adapter.notifyDataSetChanged();
        altTrgX.setText("");
        altTrgNz.setText("");
        altTrgY.setText("");
        altTrgH.setText("");
        updateImageVisibility();
        hideKeyboard();
        arrowImage.setVisibility(View.VISIBLE);
        commentText = pch.assetName;


    }

    /**
     * Intersects the directions from two chosen points. The result goes into altTrgX, altTrgY and
     * altTrgNz for a following correction.
     */
    public void Pr2_CalculateKrd(View parentView) {
        // Расчет координат цели по направлениям с двух точек
        int a = 0;// X первой точки
        int b = 0;// X второй точки
        int c = 0;// Y первой точки
        int d = 0;// Y второй точки
        int e = 0;// номер зоны первой точки
        int f = 0;// номер зоны второй точки


        int i1, i3, i4, i5;

        // Position 0 means no point. Both points must be chosen and they must differ.
        if (fuzeSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectLeft), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ammoTypeSpinner.getSelectedItemPosition() == fuzeSpinner.getSelectedItemPosition()) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectRight), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ammoTypeSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.SelectDiffOCP), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // берем координаты х и у обеих точек

        a = Integer.parseInt(baseAtList.get((int) fuzeSpinner
                .getSelectedItemPosition() - 1));
        c = Integer.parseInt(entryLabels.get((int) fuzeSpinner
                .getSelectedItemPosition() - 1));
        b = Integer.parseInt(baseAtList.get((int) ammoTypeSpinner
                .getSelectedItemPosition() - 1));
        d = Integer.parseInt(entryLabels.get((int) ammoTypeSpinner
                .getSelectedItemPosition() - 1));

        // берем нз первой точки

        if (elevationList.get((int) fuzeSpinner.getSelectedItemPosition() - 1)
                .length() > 0)
            e = Integer.parseInt(elevationList.get((int) fuzeSpinner
                    .getSelectedItemPosition() - 1));
        else e = 0;

        // берем нз второй точки

        if (elevationList.get(
                (int) ammoTypeSpinner.getSelectedItemPosition() - 1).length() > 0)
            f = Integer.parseInt(elevationList.get((int) ammoTypeSpinner
                    .getSelectedItemPosition() - 1));
        else f = 0;

        // проверка двух точек на совместимость

        if (f != e)
            if ((Math.abs(f - e) > 1 && e >= 2 && f >= 2)
                    || (e == 1 && f != 60 && f != 2)
                    || (e == 60 && f != 1 && f != 59)) {
                // Reached when the two zones are neither equal nor adjacent. 1 and 60 count as
                // adjacent because zone numbers wrap. Example: 59 with 60 and 60 with 1 pass,
                // while 5 with 7 is refused.
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectedWrongNZ),
                        Toast.LENGTH_SHORT).show();
                return;
            }

        // берем азимут первая точка

        currentLabel = azimuthText.getText()
                .toString().trim();
        // A direction is entered as a whole part below circleDivs plus a two-digit part. They
        // combine as 100*whole + part, so 12 and 34 give 1234.
        if (currentLabel.length() == 0) i1 = 0;
        else {
            i1 = Integer.parseInt(currentLabel);
            if (i1 >= circleDivs) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_Left),
                        Toast.LENGTH_SHORT).show();
                azimuthText.requestFocus();
                return;
            }
        }
// проверка минут
        currentLabel = leftMinuteInput.getText()
                .toString().trim();
        // An empty second part is filled with 00 when the whole part is non-zero. If both are
        // empty, or the whole part is 0 and the second part empty, the input is refused.
        if (currentLabel.length() == 0) {
            if (i1 != 0) {
                leftMinuteInput.setText("00");
                i1 = 100 * i1;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_Left),
                        Toast.LENGTH_SHORT).show();
                leftMinuteInput.requestFocus();
                return;
            }
        } else i1 = 100 * i1 + Integer.parseInt(currentLabel);
        // берем тип снаряда первая точка

        i3 = (int) ammoSpinner.getSelectedItemPosition();

        // берем азимут вторая точка

        currentLabel = angleInput.getText()
                .toString().trim();
        if (currentLabel.length() == 0) i4 = 0;
        else {
            i4 = Integer.parseInt(currentLabel);
            if (i4 >= circleDivs) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_R),
                        Toast.LENGTH_SHORT).show();
                angleInput.requestFocus();
                return;
            }
        }
        currentLabel = distText.getText()
                .toString().trim();
        // Same rule for the second point's direction.
        if (currentLabel.length() == 0) {
            if (i4 != 0) {
                distText.setText("00");
                i4 = 100 * i4;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.SelectDir_R),
                        Toast.LENGTH_SHORT).show();
                distText.requestFocus();
                return;
            }
        } else i4 = 100 * i4 + Integer.parseInt(currentLabel);
        // берем тип снаряда вторая точка

        i5 = (int) shellSpinner.getSelectedItemPosition();
        RouteCalculator calc = new RouteCalculator(a, e, c, 0, 0, i1, i3, b, f, d, 0, 0, i4, i5);
        calc.divisions = circleDivs;
        calc.mode = fireMode;
        // wrapX and wrapY come from codeValues with the same minus-one index as the point
        // coordinates.
        calc.wrapX = codeValues.get((int) fuzeSpinner.getSelectedItemPosition() - 1);
        calc.wrapY = codeValues.get((int) ammoTypeSpinner
                .getSelectedItemPosition() - 1);
        calc.compute();

        if (calc.isFound()) {

            // With a zone in the result, X is written with 8 digits (7 when fireMode is 2) and Y
            // with 6. Without one, both use 5 digits and the zone field is emptied. Example:
            // midValue 5432100 in fireMode 0 becomes 05432100.
            currentLabel = calc.resultIndex > 0 ?
                    (fireMode < 2 ? String.format("%08d", calc.midValue) :
                            String.format("%07d", calc.midValue)) : String.format("%05d", calc.midValue);

            altTrgX.setText(currentLabel);


            currentLabel = calc.resultIndex > 0 ? String.format("%02d",
                    calc.resultIndex) : "";

            altTrgY.setText(currentLabel);

            currentLabel = calc.resultIndex > 0 ? String.format("%06d",
                    calc.resultDistance) : String.format("%05d", calc.resultDistance);

            altTrgNz.setText(currentLabel);

            // correctionSpinner has two positions; larger values leave its selection as it was.
            if (calc.flipped <= 1) correctionSpinner.setSelection(calc.flipped);


            hideKeyboard();
            return;
        } else {

            final String[] errorList = getResources().getStringArray(
                    R.array.FaultCod);
            Toast toast;
            // status is 1-based into FaultCod, like errorCode. Other values use the calculator's
            // own message.
            if (calc.status > 0 && calc.status <= errorList.length) toast = Toast.makeText(getApplicationContext(), errorList[calc.status - 1],
                    Toast.LENGTH_SHORT);
            else
                toast = Toast.makeText(getApplicationContext(), calc.getErrorMessage(),
                        Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    public void Pr2_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();
        }
        return;
    }

    public void Pr3_Cancel(View parentView) {
        if (aimLabels.size() > 1) {
            showDeleteDialog();
        }
        return;
    }
}
