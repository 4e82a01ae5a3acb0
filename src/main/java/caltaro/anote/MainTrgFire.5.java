package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import trbw.common.AimingCalculator;
import trbw.common.EditXY;
import trbw.common.ResultListAdapter;
import trbw.note_2b14.R;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

	public int circleDivs;
	public int tabIndex;
	int selectedIndex;

	ResultListAdapter adapter = null;

	SharedPreferences prefs = null;

	ArrayList<String> aimLabels = null;
	ArrayList<String> aimNames = null;
	ArrayList<String> aimX = null;
	ArrayList<String> aimZ = null;
	ArrayList<Integer> aimHemi = null;
	ArrayList<Integer> aimFlags = null;

	public int fireMode;
	public int firePointOn;
	public int currentIndex;


	EditText heightInput;
	EditXY baseXInput;
	EditText commentInput;
	EditXY baseYInput;
	EditText coordEdit; // Nz
	EditText editH;
	EditText editF;

	public EditText azimuthInput;
	public EditText altTrgH;
	public EditText altTrgX;
	public EditText altTrgY;
	public EditText altTrgNz;
	EditText deltaInput;
	EditText azimuthText;
	EditText distText;
	EditText editNote1;
	EditText editNote2;

	Spinner pointSpinner;
	Spinner knpSpinner;
	Spinner typeSpinner;
	Spinner fpSpinner;
	Switch prepSwitch;
	public Spinner altSpinner;
	Spinner snarSpinner;
	Spinner secondSpinner;
	Spinner zarSpinner;
	Spinner vsSpinner;
	Spinner correctionView;

	ImageView compassImage;
	ImageView arrowImage;

	TextView resultText;
	TextView infoText;

	boolean busy = false;
	boolean ready = false;
	boolean adjustFlag;

	Context appContext;

	int artSys;
	int mode;

	public String emptyText = "";

	public String fireName;
	public String fpCode2;
	public String batteryNo;
	public String fpCode4;
	public String categoryName;
	public String fireKind;

	public int fireCode;
	int fireIndex;
	String currentLabel;

	String codeK;
	String codeL;
	String codeM;
	String codeN;

	public ArrayList<Integer> firePointSys;

	ArrayList<String> entryTitles = null;
	ArrayList<String> pointNames = null;
	ArrayList<Float> distanceList = null;
	ArrayList<Float> angleList = null;
	ArrayList<Integer> entryFlags = null;
	ArrayList<String> entryIcons = null;
	ArrayList<String> baseAtList = null;
	ArrayList<String> elevationList = null;
	ArrayList<String> entryLabels = null;
	ArrayList<String> entryPaths = null;
	ArrayList<Integer> codeValues = null;
	ArrayList<String> dates;
	ArrayList<String> categories;
	ArrayList<String> descriptions;
	ArrayList<String> callSigns;
	ArrayList<String> categoryNames;
	ArrayList<String> fireKinds;
	ArrayList<String> firePointLabels;
	ArrayList<String> altIds;
	ArrayList<String> altNames2;
	ArrayList<Integer> cRefList;
	ArrayList<Integer> modeList;
	ArrayList<Integer> codeValues2;
	String commentText = "";
	int cRef = -1;
	ArrayList<String> argList1 = null;
	ArrayList<String> argList2 = null;
	ArrayList<String> argList3 = null;
	int azimuthKnp;
	int baseOffset;
	int azOffset;
	int goniometerValue = -1;
	String fireTitle = "";
	int corrCount;


    void fillTrgFields(int mode2, String xs, String ys, String zs, String hs, int sel_Item)
    {
        if (mode2 == 1)
        {
            baseXInput.setText(xs);
            coordEdit.setText(ys);
            baseYInput.setText(zs);
            heightInput.setText(hs);
            typeSpinner.setSelection(sel_Item);
        }

        if ((mode2 == 2) && (currentIndex == 1))
        {
            altTrgX.setText(xs);
            altTrgY.setText(ys);
            altTrgNz.setText(zs);
            altTrgH.setText(hs);
            altSpinner.setSelection(sel_Item);
        }
    }

    public void FireTask_pgz(View v)  // ПГЗ
    {
        if (knpSpinner.getSelectedItemPosition() == 0) return;

        fireIndex = 1;

        showDistanceDialog(1);
    }



    public void Fire_Calculate(View view)//  Расчёт стрельбы
    {
		hideKeyboard();
		resetCorrections();
		resultText.setText("");
		correctionView.setVisibility(View.GONE);
		goniometerValue = -10000;
		azOffset = -1;

		try
		{
			if (fireName.equals("") || batteryNo.equals(""))
			{
				resultText.setText(getResources().getString(R.string.noFP_data));
				return;
			}
			if (baseXInput.getText().toString().trim().length() == 0 || baseYInput.getText().toString().trim().length() == 0)
			{
				resultText.setText(getResources().getString(R.string.noTrg_data));
				return;
			}
			if (prepSwitch.isChecked() && editNote1.getText().toString().trim().isEmpty() && editNote2.getText().toString().trim().isEmpty())
			{
				resultText.setText(getResources().getString(R.string.NoTargetedAmendments));
				return;
			}
			if (artSys != 2 && prepSwitch.isChecked() && zarSpinner.getSelectedItemPosition() == 0)
			{
				resultText.setText(getResources().getString(R.string.SelectCharge));
				return;
			}

			currentLabel = "";
			AimingCalculator calculator = new AimingCalculator();
			calculator.circleDivs = circleDivs;
			calculator.fireName = fireName;
			calculator.fpCode2 = fpCode2;
			calculator.batteryNo = batteryNo;
			calculator.fpCode4 = fpCode4;
			calculator.baseX = baseXInput.getText().toString().trim();
			calculator.coord = coordEdit.getText().toString().trim();
			calculator.baseY = baseYInput.getText().toString().trim();
			calculator.height = heightInput.getText().toString().trim();
			calculator.fireCode = fireCode;
			currentLabel = "";

			calculator.typeIndex = typeSpinner.getSelectedItemPosition();
			calculator.fireMode = fireMode;

			int err = calculator.validate();

			if (err != 0) // если ошибка в данных стреляющего  или цели
			{
				String[] sa = getResources().getStringArray(R.array.FaultCod);
				if (err <= sa.length) resultText.setText(sa[err - 1]);  // вывод ошибки ввода данных
				return;
			}

			aimLabels.clear();
			aimNames.clear();
			aimX.clear();
            aimZ.clear();
            aimHemi.clear();
            aimFlags.clear();
			resultText.setText("");
			correctionView.setVisibility(View.GONE);

			Ballistics ballistics = new Ballistics(this, argList1, argList2, argList3, codeK, codeL, codeM, codeN);

			ballistics.shellIndex = snarSpinner.getSelectedItemPosition();
			ballistics.fuzeIndex = secondSpinner.getSelectedItemPosition();
			ballistics.chargeIndex = zarSpinner.getSelectedItemPosition();
			ballistics.distance = calculator.distance;
            ballistics.azimuth = calculator.azimuth;
            ballistics.heightDelta = calculator.heightDelta;
            ballistics.targetHeight = calculator.targetHeight;
            ballistics.siteAngle = calculator.siteAngle;
            ballistics.artSystem = artSys;
            ballistics.vsIndex = vsSpinner.getSelectedItemPosition();

			ballistics.preparedMode = prepSwitch.isChecked();
			if (ballistics.preparedMode)
			{
				if (!editNote1.getText().toString().trim().isEmpty()) ballistics.rangeCorrection = Integer.parseInt(editNote1.getText().toString().trim());
				if (!editNote2.getText().toString().trim().isEmpty()) ballistics.directionCorrection = Integer.parseInt(editNote2.getText().toString().trim());
			}

			String[] sa = null;

			if (ballistics.calculate() > 0)
			{
				sa = getResources().getStringArray(R.array.ErrRU);
				if (ballistics.errorCode <= sa.length && ballistics.errorCode != 9)
				{
					resultText.setText(sa[ballistics.errorCode - 1]);
					return;
				}
			}

			if (MainActivity.hasSmsSubscribers) // Показываем список
				correctionView.setVisibility(View.VISIBLE);

			if (fireTitle.isEmpty())
				this.setTitle(getString(R.string.lab_trg5) + ":  " + emptyText);
			else
                this.setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + "): " + emptyText);

            compassImage.setVisibility(View.VISIBLE);
            if (adjustFlag)
            {
                arrowImage.setVisibility(View.VISIBLE);
                commentText = ballistics.report;
            }

			if (artSys < 2)
			{
				zarSpinner.setSelection(ballistics.chargeIndex);
                currentLabel += getResources().getString(R.string.Charge) + " " + ballistics.chargeName + " " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.sight);
			}
			if (artSys == 2)
                currentLabel += getResources().getString(R.string.Pric) + String.format(" %d", ballistics.sight);
			if (ballistics.gunCount > 0)
                currentLabel += String.format("   N: %d", ballistics.gunCount);

            currentLabel += System.getProperty("line.separator");

			if (firePointOn >= 0)
			{
                currentLabel += getResources().getString(R.string.ON) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100);
				if (mode == 1)
				{
					if (this.cRef >= 0)
					{
                        azOffset = (firePointOn + circleDivs / 2) * 100 - this.cRef;
						if (azOffset >= circleDivs * 100) azOffset -= (circleDivs * 100);  // приводим к пределам круга
						goniometerValue = Fireposition.computeAimingIndex(calculator.azimuth + ballistics.azimuthCorrection, azOffset, circleDivs);
						if (goniometerValue >= 0)
                            currentLabel += "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100);
					}
				}
			} else
                currentLabel += getResources().getString(R.string.direction) + " " + String.format(" %d", calculator.azimuth + ballistics.azimuthCorrection);

			if (ballistics.rangePerMil > 0)
			{
                currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.dXtys) + String.format("%d", ballistics.rangePerMil);
				if (editH.getText().toString().trim().length() > 0)
				{
					int price = Integer.parseInt(editH.getText().toString().trim()) / (ballistics.rangePerMil * 3);
                    currentLabel += "   " + getResources().getString(R.string.SkPric) + String.format("%d", price);
				}
			}
			if (ballistics.artSystem == 2)
                currentLabel += String.format(" T: %.1fc", ballistics.flightTime);

            currentLabel += System.getProperty("line.separator");

			if (mode != 1 && editF.getText().toString().trim().length() > 0 && fireKind.length() > 0 && categoryName.length() > 0 && ballistics.shellIndex != 4)
			{
				int h0 = Integer.parseInt(fireKind.trim());
				int th = Integer.parseInt(categoryName.trim());
				int tn = Integer.parseInt(editF.getText().toString().trim());
				if (h0 > 1 && calculator.distance > 0)
				{
					// угол в делениях угломера
					int veer = (int) (Math.atan(Math.abs((double) (tn - th) / h0) / calculator.distance) / ((2 * Math.PI) / (circleDivs * 100)) + 0.5);
					if (tn > th)
					{
                        currentLabel += System.getProperty("line.separator");
                        currentLabel += getResources().getString(R.string.veer_plus) + " " + String.format("%02d-%02d", veer / 100, veer % 100);
					} else
					{
                        currentLabel += System.getProperty("line.separator");
                        currentLabel += getResources().getString(R.string.veer_minus) + " " + String.format("%02d-%02d", veer / 100, veer % 100);
					}
				}
			}

			if (ballistics.errorCode == 9)
			{
                currentLabel += System.getProperty("line.separator");
                currentLabel += sa[ballistics.errorCode - 1];
			}

            currentLabel += System.getProperty("line.separator");
			if (firePointOn >= 0)
                currentLabel += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText + " (" + getResources().getString(R.string.ON) + ", " + getDirectionText(calculator.azimuth, firePointOn * 100) + ")";
			else
                currentLabel += "---- " + getResources().getString(R.string.Trg_data) + " ----" + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText;

			if (calculator.siteAngleText.length() >= 0)
			{
                currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.lab_UM) + " " + calculator.siteAngleText;
			}

			ready = true;
			aimLabels.add(getResources().getString(R.string.FireData));

			if (ballistics.gunCount > 0)
                aimNames.add(String.format("D: " + calculator.distanceText) + "  " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.sight) + String.format("  N:%d", ballistics.gunCount) + String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), ballistics.computedRange - calculator.distance, getResources().getString(R.string.deltaAz), ballistics.azimuthCorrection));
			else
                aimNames.add(String.format("D: " + calculator.distanceText) + " " + getResources().getString(R.string.Pric) + String.format(" %d", ballistics.sight) + String.format("\n%s %d, %s %d", getResources().getString(R.string.deltaD), ballistics.computedRange - calculator.distance, getResources().getString(R.string.deltaAz), ballistics.azimuthCorrection));

			if (firePointOn >= 0)
			{
				if (mode != 1)
                    aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100));
				else if (cRef >= 0)
				{
					if (goniometerValue >= 0)
                        aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100) + "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d", goniometerValue / 100, goniometerValue % 100));
				} else
                    aimX.add(getResources().getString(R.string.ON_short) + ", " + getDirectionText(calculator.azimuth + ballistics.azimuthCorrection, firePointOn * 100));
			} else
                aimX.add(String.format("A: %d-%d", (calculator.azimuth + ballistics.azimuthCorrection) / 100, (calculator.azimuth + ballistics.azimuthCorrection) % 100));

            aimZ.add("");

			adapter.notifyDataSetChanged();

			aimHemi.add(calculator.distance);
            aimFlags.add(calculator.azimuth);
			aimFlags.add(calculator.azimuth + ballistics.azimuthCorrection);

			if (knpSpinner.getSelectedItemPosition() > 0)
			{
				// расчёт с координат выбранного КНП на цель

				calculator.fireName = baseAtList.get(knpSpinner.getSelectedItemPosition() - 1);
				calculator.fpCode2 = elevationList.get(knpSpinner.getSelectedItemPosition() - 1);
				calculator.batteryNo = entryLabels.get(knpSpinner.getSelectedItemPosition() - 1);
				calculator.fpCode4 = entryPaths.get(knpSpinner.getSelectedItemPosition() - 1);
				calculator.fireCode = codeValues.get(knpSpinner.getSelectedItemPosition() - 1);

				err = calculator.validate();

				if (err == 0)
				{
                    currentLabel += System.getProperty("line.separator") + "---- " + getResources().getString(R.string.FromOCP_data) + "---- " + System.getProperty("line.separator") + getResources().getString(R.string.distanse) + calculator.distanceText + "  " + getResources().getString(R.string.direction) + calculator.directionText;

					if (calculator.siteAngleText.length() >= 0)
                        currentLabel += System.getProperty("line.separator") + getResources().getString(R.string.lab_UM) + " " + calculator.siteAngleText;
				}

				azimuthKnp = calculator.azimuth;
				baseOffset = calculator.distance;

				if (baseOffset > 0)
				{
                    currentLabel += System.getProperty("line.separator");
					int ep = angularDistance(azimuthKnp, ballistics.azimuth);

                    if (ep >= circleDivs * 50) ep -= (circleDivs * 50);  // Сравниваем с 180

                    currentLabel += String.format("%s = %02d-%02d  %s = %6.3f  ", getResources().getString(R.string.PS), ep / 100, ep % 100, getResources().getString(R.string.KU), (float) baseOffset / ballistics.distance);
					int shu = (int) ((float) ep / ((float) ballistics.distance * 0.01) + 0.5);
                    currentLabel += String.format("%s = %02d-%02d  ", getResources().getString(R.string.ShU), shu / 100, shu % 100);
				}
			}

			resultText.setText(currentLabel);
		} catch (Exception ex)
		{
			Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	public void sendToIadl(final String caddr)
	{
		try
		{
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					correctionView.setEnabled(false);
					correctionView.setSelection(0);

				}
			});

			String str;

			if ( !caddr.isEmpty() && resultText != null && !resultText.getText().toString().isEmpty() && MainActivity.aidlServiceFound && MainActivity.smsService != null)
			{
				str = appContext.getResources().getString(R.string.Number);
				if (!commentInput.getText().toString().isEmpty())
					str += commentInput.getText().toString() + "  ";
				else
					str += "-  ";

				MainActivity.smsService.sendMessage(caddr, str + " " + snarSpinner.getSelectedItem().toString() + ",  " + secondSpinner.getSelectedItem().toString() + "\n" + resultText.getText().toString());
			}

			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					correctionView.setEnabled(true);
				}
			});
		} catch (RemoteException ex)
		{
			Log.e("SEND to IADL", ex.toString());
		}

	}

	void loadSavedState()
	{
		try
		{
			if (firePointLabels.size() != 0)
			{
				String defName = prefs.getString(fireTitle + "Sel_FPs_Name", "");

				if (defName.equals("")) defName = prefs.getString("FP_NAME", "");

				for (int i = 0; i < firePointLabels.size(); i++)
				{
					if (defName.equals(prefs.getString(String.format("FP_Name%d", i), "")))
					{
						fpSpinner.setSelection(i);

						fireName = dates.get(i);
						fpCode2 = categories.get(i);
						batteryNo = descriptions.get(i);
						fpCode4 = callSigns.get(i);
						categoryName = categoryNames.get(i);
						fireKind = fireKinds.get(i);

						fireCode = codeValues2.get(i);
						codeM = altIds.get(i);
						codeN = altNames2.get(i);
						artSys = firePointSys.get(i);
						emptyText = firePointLabels.get(i);

						mode = modeList.get(i);
						cRef = cRefList.get(i);
						if (fireTitle.isEmpty())
							this.setTitle(getString(R.string.lab_trg5) + ": " + emptyText);
						else
							this.setTitle(getString(R.string.lab_trg5) + " (" + fireTitle + "):  " + emptyText);

                        applySelectedFirePoint();
						break;
					}
				}
			}
			else
				fpSpinner.setEnabled(false);

			resultText.setText(prefs.getString(fireTitle + "FireTrgText", ""));
			corrCount = prefs.getInt(fireTitle + "CorrNum", 0);
			azimuthKnp = prefs.getInt(fireTitle + "Az_Knp_trg", 0);
			baseOffset = prefs.getInt(fireTitle + "D_Knp_trg", 0);
			azOffset = prefs.getInt(fireTitle + "AzOTN", -1);
			snarSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Snar", 0));
			secondSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Vzr", 0));
			zarSpinner.setSelection(prefs.getInt(fireTitle + "Sel_Zar", 0));
			vsSpinner.setSelection(prefs.getInt(fireTitle + "Sel_VS", 0));

			for (int i = 0; i < corrCount; i++)
			{
				aimLabels.add(prefs.getString(fireTitle + String.format("CorrMain%d", i), ""));
				aimNames.add(prefs.getString(fireTitle + String.format("Corr1_%d", i), ""));
				aimX.add(prefs.getString(fireTitle + String.format("Corr2_%d", i), ""));
                aimZ.add(prefs.getString(fireTitle + String.format("CorrSumm_%d", i), ""));
                aimHemi.add(prefs.getInt(fireTitle + String.format("IntCorrDal_%d", i), 0));
                aimFlags.add(prefs.getInt(fireTitle + String.format("IntCorrAz_%d", i), 0));
			}
			if (!aimHemi.isEmpty()) ready = true;

			if (prefs.getInt(fireTitle + "CurKNP", 0) < entryIcons.size())
				knpSpinner.setSelection(prefs.getInt(fireTitle + "CurKNP", 0));

			int idx = prefs.getInt(fireTitle + "CurTrg", 0);
			if (idx < entryTitles.size() && idx > 0) pointSpinner.setSelection(idx);

			if (idx == 0)
			{
				if (prefs.getInt(fireTitle + "TrgLocalized", 0) == 1)
				{
					baseXInput.setText(prefs.getString(fireTitle + "Trg_X", ""));
					baseYInput.setText(prefs.getString(fireTitle + "Trg_Y", ""));
					coordEdit.setText(prefs.getString(fireTitle + "Trg_NZ", ""));
					heightInput.setText(prefs.getString(fireTitle + "Trg_H", ""));
					editF.setText(prefs.getString(fireTitle + "Trg_F", ""));
                    editH.setText(prefs.getString(fireTitle + "Trg_G", ""));
				}
			}

            prepSwitch.setChecked(prefs.getBoolean(fireTitle + "FirePrepMode", false));
            editNote1.setText(prefs.getString(fireTitle + "PrPD", ""));
            editNote2.setText(prefs.getString(fireTitle + "PrPN", ""));
		}
        catch (Exception ex)
        {
            Log.e("SetCurrFireTrgData", ex.toString());
        }
	}

}
