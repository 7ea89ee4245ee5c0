/*
 * Renders one ECG record onto a single landscape A4 PDF page and records where the file was
 * written. generateReport opens a PdfWriter on a file named after the record id. It then calls the
 * private helpers in order: separator lines, the two background grids, patient and measurement
 * text, one polyline per lead, then labels and footer. Every helper draws into pdfWriter's direct
 * content, so each one works only after generateReport has assigned that field and opened the
 * document. Lead samples are copied from ecgData into per-lead lists, optionally run through the
 * native dllavf routine and written back into ecgData, then placed vertically by their mean scaled
 * amplitude; finally the output path is stored on ecgData and in SDKDatabase.
 */
package com.ixviza.sanketlife.development;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.ixviza.sanketlife.R;
import com.ixviza.sanketlife.database.SDKDatabase;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each instance carries one report's inputs and working lists. waveSeriesC, waveSeriesD and
 * waveSeriesE are created once in the constructor and are only appended to by generateReport. A
 * second call on the same instance therefore draws avL, avF and avR from lists that still hold the
 * earlier call's samples.
 */
class Cpf {

    /**
     * Display strings filled in by generateReport; when the heart rate is below 1, each
     * measurement string becomes "-". reportLabel is set by the constructor and printed on the
     * bottom line.
     */
    private String reportLabel, pointText1, pointText2, pointText3, heartRateText, summaryText, hrText;
    /**
     * Filled from the static UserDetails fields; the literals "Name", "Gender" and "Age" are used
     * when a field is null.
     */
    String patientName, patientGender, patientAge;
    /**
     * Per-lead working lists rebuilt by generateReport: 1 holds lead1, 2 lead2, 3 longLead and 4
     * lead3, while 5 to 10 hold v1 to v6. Each stays null until its lead has enough samples to be
     * drawn.
     */
    private ArrayList<Double> waveSeries1, waveSeries2, waveSeries3, waveSeries4, waveSeries5, waveSeries6, waveSeries7, waveSeries8, waveSeries9, waveSeries10;
    /**
     * Static, so it is shared by every instance and points at the file most recently created by
     * any generateReport call.
     */
    static File pdfFile;
    /**
     * Source of samples and measurements; filtered lead lists are written back into it, and
     * fileUrl is set on it at the end of generateReport.
     */
    private EcgData ecgData;
    UserDetails userDetails;
    /**
     * When true, lead1, v1 to v6, lead2 and longLead are each run through dllavf, and the
     * processed values replace that lead in ecgData.
     */
    private boolean filterEnabled;
    /**
     * Used for the output directories, the string resources and the database instance.
     */
    private Context context;
    /**
     * Set on each generateReport call; the helpers take no writer parameter and reach the page
     * only through this field.
     */
    private PdfWriter pdfWriter;
    static {
        // Runs once when the class is initialised, before any Cpf exists. If the library cannot be
        // loaded, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("dll1");
    }

    /**
     * Called only on the filtering path of generateReport. That path passes in one lead's values,
     * replaces its own array with the returned one and keeps all but the last two returned
     * entries.
     */
    protected static native double[] dllavf(double[] tempSignal);

    /**
     * waveSeriesD holds avF, waveSeriesC avL and waveSeriesE avR samples, each divided by 1.2.
     * They are created in the constructor rather than per report, so they are never null.
     */
    @NonNull
    private ArrayList<Double> waveSeriesD, waveSeriesC, waveSeriesE;

    /**
     * Only stores the references and creates the three augmented-lead lists; no file, PDF or
     * native work happens until generateReport runs.
     */
    Cpf(Context context, String reportLabel, EcgData ecgData, boolean filterEnabled, UserDetails userDetails) {
        this.reportLabel = reportLabel;
        this.ecgData = ecgData;
        this.userDetails = userDetails;
        this.filterEnabled = filterEnabled;
        this.context = context;
        waveSeriesD = new ArrayList<>();
        waveSeriesC = new ArrayList<>();
        waveSeriesE = new ArrayList<>();
    }

    /**
     * Returns the mean of the samples after scaling each by -1/10, in whole units; an empty list
     * gives 0. Because mean is an int, the compound += casts back to int after every addition,
     * truncating toward zero at each step, and the final division is integer division. Example:
     * samples -15 and -15 scale to 1.5 each, so mean goes from 0 to 1.5, truncated to 1, then to
     * 2.5, truncated to 2, and 2 / 2 gives 1 rather than 1.5. Negative samples thus give positive
     * means.
     */
    private int meanAmplitude(@NonNull ArrayList<Double> list) {

        int mean = 0;

        // Without this check an empty list would make the integer division below throw
        // ArithmeticException.
        if (list.size() != 0) {

            for (int i = 0; i < list.size(); i++) {
                mean += list.get(i) / (-10);
            }

            mean = mean / list.size();
        }
        return mean;
    }
    /**
     * Strokes a light red grid with a 3.2-point pitch as one path. After the starting point, each
     * pass draws from the previous moveTo up to (i, 960) and then moves to (i + 3.2, 0). This
     * yields vertical lines at x = 19.2, 22.4 and so on up to 900; the first lineTo has zero
     * length. The second loop likewise gives horizontal lines from x = 0 to 900 at y = 16, 19.2
     * and upward. Coordinates beyond the 842 by 595 point page fall outside it.
     */
    private void drawGrid() {
        PdfContentByte dc = pdfWriter.getDirectContent();
        try {
            BaseFont.createFont("Courier", "Cp1252", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        // saveState and restoreState bracket the width and colour changes, so later drawing on the
        // same direct content does not inherit them.
        dc.saveState();

        dc.setLineWidth(.4f);
        Color my_color;
        my_color = new Color(251, 193, 182);
        dc.setColorStroke(my_color);

        dc.moveTo(16, 960);
        for (double i = 16; i <= 900.0; i = i + 3.20) {
            dc.lineTo((float) i, 960);
            dc.moveTo((float) (i + 3.20), 0);
        }
        dc.moveTo(0, 16);
        for (double j = 16; j <= 960.0; j = j + 3.20) {
            dc.lineTo(900, (float) j);
            dc.moveTo(0, (float) (j + 3.20));
        }
        // A single stroke paints every segment added by both loops.
        dc.stroke();

        dc.restoreState();
    }
    /**
     * Strokes one 0.5-point black segment from (x, y) to (x1, y1) and restores the graphics state
     * afterwards; generateReport uses it for the short vertical separators between lead columns.
     */
    private void drawLine(int x, int y, int x1, int y1) {

        PdfContentByte cb = pdfWriter.getDirectContent();
        cb.saveState();

        cb.setLineWidth(.5f);
        Color my_color;
        my_color = new Color(0, 0, 0);
        cb.setColorStroke(my_color);

        cb.moveTo(x, y);
        cb.lineTo(x1, y1);
        cb.stroke();

        cb.restoreState();
    }
    /**
     * Writes one line of text with its baseline starting at (x, y), in the bold TrueType font
     * loaded from the assets path on every call. font_id 1 selects 28 points with white fill, 5
     * selects 14 points, and any other value 10 points; generateReport passes only 0 and 5. If
     * createFont throws, the stack trace is printed and font is still null when it reaches
     * setFontAndSize.
     */
    private void drawText(String text, float x, float y, int font_id) {

        PdfContentByte cb = pdfWriter.getDirectContent();
        BaseFont font = null;
        try {
            font = BaseFont.createFont("assets/fonts/DarkCourierBold.ttf", "UTF-8", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        // Saving state before beginText lets restoreState drop the white fill that font_id 1 sets,
        // so that fill does not colour later text.
        cb.saveState();
        cb.beginText();

        cb.setTextMatrix(x, y);

        if (font_id == 1) {
            cb.setFontAndSize(font, 28);
            cb.setColorFill(Color.WHITE);
        } else if (font_id == 5) {
            cb.setFontAndSize(font, 14);
        } else {
            cb.setFontAndSize(font, 10);
        }

        cb.showText(text);
        cb.endText();

        cb.restoreState();
    }
    /**
     * Draws one lead as a polyline in one of thirteen slots chosen by select; any other select
     * value leaves size at 0, so nothing is drawn. Slots 2 to 13 start at x 20, 220, 420 or 620
     * with baselines 190, 270 or 350, and slot 1 sits at x 20, baseline 40. Lists longer than 390
     * are capped at 388 samples, and the last two counted samples are never drawn, giving at most
     * 386 points 0.5 apart. Example: starting from x 20, the trace ends at 213, just left of the
     * separator at x 215.
     */
    private void drawWaveform(@NonNull ArrayList<Double> list, int select) {

        if (list.size() != 0) {

            PdfContentByte dc = pdfWriter.getDirectContent();
            // Set before saveState, so the restoreState at the end does not undo it; the 0.7 width
            // stays on the content until another helper sets its own.
            dc.setLineWidth(.7f);
            try {
                BaseFont.createFont("Courier", "Cp1252", false);
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
            }
            dc.saveState();

            // y_bl is the slot's baseline and x its starting position; x advances by 0.5 before
            // each point is plotted.
            double y = 0, y_bl = 0, x = 0;
            int value, size;

            if (select == 1) {
                y_bl = 40;
                x = 20;

                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            } else {
                // This else pairs only with select == 1; the if blocks below reassign size for
                // selects 2 to 13, so size stays 0 only for values outside 1 to 13.
                size = 0;
            }

            if (select == 2) {
                y_bl = 190;
                x = 20;

                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 3) {
                y_bl = 270;
                x = 20;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 4) {
                y_bl = 350;
                x = 20;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 5) {
                y_bl = 190;
                x = 220;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 6) {
                y_bl = 270;
                x = 220;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 7) {
                y_bl = 350;
                x = 220;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 8) {
                y_bl = 190;
                x = 420;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 9) {
                y_bl = 270;
                x = 420;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 10) {
                y_bl = 350;
                x = 420;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 11) {
                y_bl = 190;
                x = 620;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 12) {
                y_bl = 270;
                x = 620;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            if (select == 13) {
                y_bl = 350;
                x = 620;
                if (list.size() > 390) {
                    size = 388;
                } else
                    size = list.size();
            }

            // Every branch below reduces to the same placement: when the mean lies outside the
            // slot's window, y = sample / -10 - mean + y_bl, which puts the mean on the baseline.
            // Example for select 2 (baseline 190, window 160 to 240): with mean 50, a sample of
            // -600 gives 60 - 50 + 190 = 200; with mean 200, inside the window, the same sample is
            // drawn at 60. The mean is recomputed from the unchanged list on every iteration, so
            // all points share one shift.
            for (int i = 0; i < size - 2; i++) {
                x = x + .5;
                try {
                    if (select == 1) {

                        value = meanAmplitude(list);
                        // Within the window the scaled sample is used unshifted. The windows are
                        // (0,100) for select 1; (160,240) for selects 2, 5, 8 and 11; (240,320)
                        // for 3 and 6; (320,400) for 4 and 13; (300,400) for 7 and 10; and
                        // (270,320) for 9 and 12. A mean exactly on a bound is treated as outside
                        // the window.
                        if (value <= 0) {

                            y = y_bl + (list.get(i) / (-10));
                            y = y - value;

                        } else if ((value > 0) && (value < 100)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 100) {

                            y = list.get(i) / (-10);
                            // Subtracting the excess over 100 and then (100 - y_bl) nets to sample
                            // / -10 - mean + y_bl, the same result as the branch for a mean at or
                            // below 0.
                            value = value - 100;
                            y = y - value - (100 - y_bl);
                        }


                    } else if (select == 2) {

                        value = meanAmplitude(list);
                        if (value <= 160) {

                            y = list.get(i) / (-10);

                            // value becomes the distance below the window floor, and adding it and
                            // (y_bl - 160) nets to sample / -10 - mean + y_bl. Example: with mean
                            // 100, a sample of -600 gives 60 + 60 + 30 = 150.
                            value = 160 - value;
                            y = y + value + (y_bl - 160);

                        } else if ((value > 160) && (value < 240)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 240) {

                            y = list.get(i) / (-10);
                            value = value - 240;

                            y = y - value - (240 - y_bl);
                        }

                    } else if (select == 3) {

                        value = meanAmplitude(list);
                        if (value <= 240) {

                            y = list.get(i) / (-10);

                            value = 240 - value;
                            y = y + value + (y_bl - 240);

                        } else if ((value > 240) && (value < 320)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 320) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 4) {

                        value = meanAmplitude(list);
                        if (value <= 320) {

                            y = list.get(i) / (-10);

                            value = 320 - value;
                            y = y + value + (y_bl - 320);

                        } else if ((value > 320) && (value < 400)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 400) {

                            y = list.get(i) / (-10);
                            // Here the upper branch starts at 400 but subtracts 320; the two 320
                            // terms cancel, so the result is still sample / -10 - mean + y_bl.
                            // Selects 7, 10 and 13 behave the same way with their own constants.
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 5) {

                        value = meanAmplitude(list);
                        if (value <= 160) {

                            y = list.get(i) / (-10);

                            value = 160 - value;
                            y = y + value + (y_bl - 160);

                        } else if ((value > 160) && (value < 240)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 240) {

                            y = list.get(i) / (-10);
                            value = value - 240;

                            y = y - value - (240 - y_bl);
                        }

                    } else if (select == 6) {

                        value = meanAmplitude(list);
                        if (value <= 240) {

                            y = list.get(i) / (-10);

                            value = 240 - value;
                            y = y + value + (y_bl - 240);

                        } else if ((value > 240) && (value < 320)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 320) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 7) {

                        value = meanAmplitude(list);
                        if (value <= 300) {

                            y = list.get(i) / (-10);

                            value = 300 - value;
                            y = y + value + (y_bl - 300);

                        } else if ((value > 300) && (value < 400)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 400) {

                            y = list.get(i) / (-10);
                            value = value - 300;

                            y = y - value - (300 - y_bl);
                        }

                    } else if (select == 8) {

                        value = meanAmplitude(list);
                        if (value <= 160) {

                            y = list.get(i) / (-10);

                            value = 160 - value;
                            y = y + value + (y_bl - 160);

                        } else if ((value > 160) && (value < 240)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 240) {

                            y = list.get(i) / (-10);
                            value = value - 240;

                            y = y - value - (240 - y_bl);
                        }

                    } else if (select == 9) {

                        value = meanAmplitude(list);
                        if (value <= 270) {

                            y = list.get(i) / (-10);

                            value = 270 - value;
                            y = y + value + (y_bl - 270);

                        } else if ((value > 270) && (value < 320)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 320) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 10) {

                        value = meanAmplitude(list);
                        if (value <= 300) {

                            y = list.get(i) / (-10);

                            value = 300 - value;
                            y = y + value + (y_bl - 300);

                        } else if ((value > 300) && (value < 400)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 400) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 11) {

                        value = meanAmplitude(list);
                        if (value <= 160) {

                            y = list.get(i) / (-10);

                            value = 160 - value;
                            y = y + value + (y_bl - 160);

                        } else if ((value > 160) && (value < 240)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 240) {

                            y = list.get(i) / (-10);
                            value = value - 240;

                            y = y - value - (240 - y_bl);
                        }

                    } else if (select == 12) {

                        value = meanAmplitude(list);
                        if (value <= 270) {

                            y = list.get(i) / (-10);

                            value = 270 - value;
                            y = y + value + (y_bl - 270);

                        } else if ((value > 270) && (value < 320)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 320) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }

                    } else if (select == 13) {

                        value = meanAmplitude(list);
                        if (value <= 320) {

                            y = list.get(i) / (-10);

                            value = 320 - value;
                            y = y + value + (y_bl - 320);

                        } else if ((value > 320) && (value < 400)) {

                            y = list.get(i) / (-10);

                        } else if (value >= 400) {

                            y = list.get(i) / (-10);
                            value = value - 320;

                            y = y - value - (320 - y_bl);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // the previous point is drawn again
                }

                // Each point extends the same path and becomes the start of the next segment;
                // nothing is painted until the single stroke after the loop.
                dc.lineTo((float) x, (float) y);
                dc.moveTo((float) x, (float) y);
            }

            dc.stroke();
            dc.restoreState();
        }
    }
    /**
     * Strokes the coarser grid, 1.0 point wide and in the same colour, at a 16-point pitch, using
     * the same path pattern as drawGrid. It gives vertical lines at x = 32, 48 and so on up to
     * 896, and horizontal lines from x = 0 to 900 at y = 16, 32 and so on up to 960.
     * generateReport calls it after drawGrid, so these heavier lines are painted over the finer
     * ones.
     */
    private void drawFineGrid() {

        PdfContentByte dc = pdfWriter.getDirectContent();
        try {
            BaseFont.createFont("Courier", "Cp1252", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        dc.saveState();

        dc.setLineWidth(1.0f);
        Color my_color;
        my_color = new Color(251, 193, 182);
        dc.setColorStroke(my_color);

        dc.moveTo(16, 960);
        for (int i = 16; i <= 900.0; i = i + 16) {
            dc.lineTo(i, 960);
            dc.moveTo(i + 16, 0);
        }
        dc.moveTo(0, 16);

        for (int j = 16; j <= 960.0; j = j + 16) {
            dc.lineTo(900, j);
            dc.moveTo(0, j + 16);
        }

        dc.stroke();
        dc.restoreState();
    }
    /**
     * Draws the long lead strip; only select 1 draws anything, starting at x 20 with baseline 110
     * and window 80 to 160. Unlike drawWaveform there is no 388 cap: every sample but the last two
     * is plotted, 0.5 apart, so 1000 samples reach x = 519. Outside the window, y = sample / -10 -
     * mean + 110, as in drawWaveform.
     */
    private void drawTrace(@NonNull ArrayList<Double> list, int select) {

        if (list.size() != 0) {

            PdfContentByte dc = pdfWriter.getDirectContent();
            dc.setLineWidth(.7f);
            try {
                BaseFont.createFont("Courier", "Cp1252", false);
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
            }
            dc.saveState();

            double x = 0, y = 0, y_bl = 0;
            int size, value;

            if (select == 1) {
                x = 20;
                y_bl = 110;
                size = list.size();
            } else
                size = 0;

            for (int i = 0; i < size - 2; i++) {
                x = x + .5;
                value = meanAmplitude(list);
                // A mean of exactly 80 or 160 is treated as outside the window.
                if (value <= 80) {

                    y = list.get(i) / (-10);

                    value = 80 - value;
                    y = y + value + (y_bl - 80);
                } else if ((value > 80) && (value < 160)) {

                    y = list.get(i) / (-10);
                } else if (value >= 160) {

                    y = list.get(i) / (-10);
                    value = value - 160;

                    y = y - value - (160 - y_bl);
                }
                dc.lineTo((float) x, (float) y);
                dc.moveTo((float) x, (float) y);
            }

            dc.stroke();
            dc.restoreState();
        }
    }

    /**
     * Builds the report for recordId and records its location. Failures while drawing are printed
     * and swallowed; the document is still closed and the path still stored, and the caller
     * receives no exception or status. Filtered leads are overwritten in ecgData, so a second call
     * with filterEnabled filters samples that were already processed, and drops a further 200 from
     * leads that still have 450 or more.
     */
    void generateReport(String recordId) {

        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the internal
            // files directory is used in that case.
            File reportBase = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
            if (reportBase == null) {
                reportBase = context.getFilesDir();
            }
            // The result of mkdir is not checked; if the directory cannot be made, the
            // FileOutputStream below throws FileNotFoundException, which the inner handler
            // catches.
            File f = new File(reportBase, "sanket");
            if (!f.exists()) {
                f.mkdir();
            }
            // recordId is used verbatim as the file name, so a later report for the same id
            // replaces the earlier file, since FileOutputStream truncates it.
            String pdfname = recordId + ".pdf";
            pdfFile = new File(f, pdfname);
            if (!pdfFile.exists()) {
                try {
                    pdfFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Font pagefont = new Font(Font.HELVETICA, 12);
            pagefont.getCalculatedBaseFont(false);

            new Rectangle(800, 612);

            // Rotating A4 gives a landscape page 842 points wide and 595 high, with its origin at
            // the bottom left; every coordinate passed to the helpers is in this space.
            Document pdfdocument = new Document(PageSize.A4.rotate());
            try {

                // Every draw helper calls pdfWriter.getDirectContent(), so none of them may run
                // before this assignment.
                pdfWriter = PdfWriter.getInstance(pdfdocument, new FileOutputStream(pdfFile.getAbsoluteFile()));

                // The writer's direct content can only be drawn into once the document is open, so
                // open has to precede every helper call.
                pdfdocument.open();

                new PdfPTable(3);

                // Values are read once here; mer below 1 selects the "-" texts and the label-only
                // lines further down.
                int battery = ecgData.batteryLevel;
                int mer = ecgData.heartRate;
                int pr = ecgData.pulseRate;
                int qt = ecgData.qtInterval;
                int qtc = ecgData.qtcInterval;
                int qrs = ecgData.qrsDuration;

                if (mer < 1) {
                    heartRateText = "-";
                    pointText1 = "-";
                    pointText2 = "-";
                    pointText3 = "-";
                    hrText = "-";
                } else {
                    heartRateText = "" + mer;
                    pointText1 = "" + pr;
                    pointText2 = "" + qt;
                    pointText3 = "" + qtc;
                    hrText = "" + qrs;
                }

                // Bottom-line summary: the bl resource, the battery percentage, the dev_i resource
                // and the device id.
                summaryText = context.getResources().getString(R.string.bl) + " " + battery + "%  " + context.getResources().getString(R.string.dev_i) + " " + ecgData.deviceId;

                // Sizes are captured before any lead is rebuilt, and each block's loop bound comes
                // from here, so every block sees its lead's length as it was before filtering
                // writes back.
                int listSize1 = ecgData.lead1.size();
                int listSize5 = ecgData.v1.size();
                int listSize6 = ecgData.v2.size();
                int listSize7 = ecgData.v3.size();
                int listSize8 = ecgData.v4.size();
                int listSize9 = ecgData.v5.size();
                int listSize10 = ecgData.v6.size();
                int listSize2 = ecgData.lead2.size();
                int listSize3 = ecgData.longLead.size();
                int listSize = ecgData.avR.size();
                int listSize18 = ecgData.avL.size();
                int listSize4 = ecgData.lead3.size();
                int listSize11 = ecgData.avF.size();

                // Eighteen 25-point separators in three columns at x 215, 415 and 615. Each column
                // has two per lead row with a 10-point gap between them, covering the bands 335 to
                // 395, 255 to 315 and 175 to 235 that hold the waveform slots.
                drawLine(215, 395, 215, 370);
                drawLine(215, 360, 215, 335);
                drawLine(415, 395, 415, 370);
                drawLine(415, 360, 415, 335);
                drawLine(615, 395, 615, 370);
                drawLine(615, 360, 615, 335);
                drawLine(215, 315, 215, 290);
                drawLine(215, 280, 215, 255);
                drawLine(415, 315, 415, 290);
                drawLine(415, 280, 415, 255);
                drawLine(615, 315, 615, 290);
                drawLine(615, 280, 615, 255);
                drawLine(215, 235, 215, 210);
                drawLine(215, 200, 215, 175);
                drawLine(415, 235, 415, 210);
                drawLine(415, 200, 415, 175);
                drawLine(615, 235, 615, 210);
                drawLine(615, 200, 615, 175);


                // The grids are painted after the separators on the same direct content, so grid
                // strokes lie over those lines; the text and waveforms drawn later lie above the
                // grids.
                drawGrid();
                drawFineGrid();

                // The catch covers any exception raised while reading the static UserDetails
                // fields and falls back to the same literal strings used for null.
                try {
                    patientName = UserDetails.name != null ? UserDetails.name : "Name";
                    patientGender = UserDetails.gender != null ? UserDetails.gender : "Gender";
                    patientAge = UserDetails.age != null ? UserDetails.age : "Age";
                } catch (Exception e) {
                    patientName = "Name";
                    patientGender = "Gender";
                    patientAge = "Age";
                }

                drawText(patientName + " / " + patientGender + " / " + patientAge, 380, 550, 0);

                // Both branches print the mer label alone; the heart rate value appears near the
                // top right through heartRateText. Only the else branch appends qrs, qt / qtc and
                // pr.
                if (mer < 1) {
                    drawText(context.getResources().getString(R.string.mer), 20, 550, 0);
                    drawText(context.getResources().getString(R.string.qrs), 20, 535, 0);
                    drawText(context.getResources().getString(R.string.qt), 20, 520, 0);
                    drawText(context.getResources().getString(R.string.pr), 20, 505, 0);
                } else {
                    drawText(context.getResources().getString(R.string.mer), 20, 550, 0);
                    drawText(context.getResources().getString(R.string.qrs) + " " + qrs, 20, 535, 0);
                    drawText(context.getResources().getString(R.string.qt) + " " + qt + " / " + qtc, 20, 520, 0);
                    drawText(context.getResources().getString(R.string.pr) + " " + pr, 20, 505, 0);
                }

                // These three values are printed whatever the heart rate.
                drawText(context.getResources().getString(R.string.sd) + " " + ecgData.sdnn, 20, 490, 0);
                drawText(context.getResources().getString(R.string.rm) + " " + ecgData.rmssd, 20, 475, 0);
                drawText(context.getResources().getString(R.string.mr) + " " + ecgData.mrr, 20, 460, 0);

                // Unit and reference column at x 180, aligned with the rows from y 535 down to 460
                // on the left.
                drawText("ms        70 - 120 ms", 180, 535, 0);
                drawText("ms        300 - 400 / 380 - 440 ms", 180, 520, 0);
                drawText("ms        120 - 200 ms", 180, 505, 0);
                drawText("ms        ", 180, 490, 0);
                drawText("ms        ", 180, 475, 0);
                drawText("ms        ", 180, 460, 0);

                // Lead blocks follow one pattern. A lead is drawn only if it has more than 20
                // samples; below 450 samples every sample is kept, otherwise the first 200 are
                // dropped. Each value goes through its string form to a double and, for lead1, is
                // divided by 1.5. Example: 1000 samples give 800 values and 300 samples give 300.
                // A value that does not parse throws NumberFormatException, caught at the end of
                // the inner try, which skips every later drawing step.
                if (listSize1 > 20) {
                    waveSeries1 = new ArrayList<>();
                    for (int i = 0; i < listSize1; i++) {
                        if (listSize1 < 450)
                            waveSeries1.add(Double.parseDouble(String.valueOf(ecgData.lead1.get(i))) / 1.5);
                        else if (i >= 200) {

                            waveSeries1.add(Double.parseDouble(String.valueOf(ecgData.lead1.get(i))) / 1.5);
                        }
                    }

                    // When filtering, the processed values also replace the contents of
                    // ecgData.lead1.
                    if (filterEnabled) {

                        // With fewer than 450 samples, 200 values are appended from the start of
                        // the same list. The list grows while it is read, so get(j) never runs
                        // past the end: 300 values become 500, and 50 values become 250, the
                        // 50-value sequence repeated five times.
                        if (listSize1 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries1.add(waveSeries1.get(j));
                            }
                        }

                        // ecgVal has one slot per value, but the copy loop stops one short, so the
                        // last slot holds 0.0 when the array is passed to dllavf.
                        double ecgVal[] = new double[waveSeries1.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries1.get(k);
                            }

                            // The list is emptied before the native call so that it can be
                            // refilled with the processed values.
                            waveSeries1.clear();

                            ecgVal = dllavf(ecgVal);

                            // The last two returned entries are dropped. Each kept value is
                            // rounded to hundredths and then cast to int, which truncates toward
                            // zero: 12.678 gives 12.68 and then 12, -3.456 gives -3.46 and then
                            // -3, and 2.996 rounds to 3.0 and so gives 3.
                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries1.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.lead1.clear();
                        ecgData.lead1.addAll(waveSeries1);
                    }

                    // Slot 4: x 20, baseline 350, window 320 to 400, under the i label at (20,
                    // 400).
                    drawWaveform(waveSeries1, 4);
                }

                // v1 follows the lead1 pattern, except that its values are not divided by 1.5.
                if (listSize5 > 20) {
                    waveSeries5 = new ArrayList<>();
                    for (int i = 0; i < listSize5; i++) {
                        if (listSize5 < 450)
                            waveSeries5.add(Double.parseDouble(String.valueOf(ecgData.v1.get(i))));
                        else if (i >= 200) {
                            waveSeries5.add(Double.parseDouble(String.valueOf(ecgData.v1.get(i))));
                        }
                    }

                    if (filterEnabled) {

                        if (listSize5 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries5.add(waveSeries5.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries5.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries5.get(k);
                            }

                            waveSeries5.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries5.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v1.clear();
                        ecgData.v1.addAll(waveSeries5);
                    }

                    // Slot 10: x 420, baseline 350, window 300 to 400.
                    drawWaveform(waveSeries5, 10);
                }

                // v2 to v6 repeat the lead1 pattern, including the 1.5 divisor.
                if (listSize6 > 20) {
                    waveSeries6 = new ArrayList<>();
                    for (int i = 0; i < listSize6; i++) {
                        if (listSize6 < 450)
                            waveSeries6.add(Double.parseDouble(String.valueOf(ecgData.v2.get(i))) / 1.5);
                        else if (i >= 200) {
                            waveSeries6.add(Double.parseDouble(String.valueOf(ecgData.v2.get(i))) / 1.5);
                        }
                    }

                    if (filterEnabled) {

                        if (listSize6 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries6.add(waveSeries6.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries6.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries6.get(k);
                            }

                            waveSeries6.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries6.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v2.clear();
                        ecgData.v2.addAll(waveSeries6);
                    }

                    // Slot 9: x 420, baseline 270, window 270 to 320.
                    drawWaveform(waveSeries6, 9);
                }

                if (listSize7 > 20) {
                    waveSeries7 = new ArrayList<>();
                    for (int i = 0; i < listSize7; i++) {
                        if (listSize7 < 450)
                            waveSeries7.add(Double.parseDouble(String.valueOf(ecgData.v3.get(i))) / 1.5);
                        else if (i >= 200) {
                            waveSeries7.add(Double.parseDouble(String.valueOf(ecgData.v3.get(i))) / 1.5);
                        }
                    }

                    if (filterEnabled) {

                        if (listSize7 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries7.add(waveSeries7.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries7.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries7.get(k);
                            }

                            waveSeries7.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries7.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v3.clear();
                        ecgData.v3.addAll(waveSeries7);
                    }

                    // Slot 8: x 420, baseline 190, window 160 to 240.
                    drawWaveform(waveSeries7, 8);
                }

                if (listSize8 > 20) {
                    waveSeries8 = new ArrayList<>();
                    for (int i = 0; i < listSize8; i++) {
                        if (listSize8 < 450)
                            waveSeries8.add(Double.parseDouble(String.valueOf(ecgData.v4.get(i))) / 1.5);
                        else if (i >= 200) {
                            waveSeries8.add(Double.parseDouble(String.valueOf(ecgData.v4.get(i))) / 1.5);
                        }
                    }

                    if (filterEnabled) {

                        if (listSize8 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries8.add(waveSeries8.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries8.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries8.get(k);
                            }

                            waveSeries8.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries8.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v4.clear();
                        ecgData.v4.addAll(waveSeries8);
                    }

                    // Slot 13: x 620, baseline 350, window 320 to 400.
                    drawWaveform(waveSeries8, 13);
                }

                if (listSize9 > 20) {
                    waveSeries9 = new ArrayList<>();
                    for (int i = 0; i < listSize9; i++) {
                        if (listSize9 < 450)
                            waveSeries9.add(Double.parseDouble(String.valueOf(ecgData.v5.get(i))) / 1.5);
                        else if (i >= 200) {
                            waveSeries9.add(Double.parseDouble(String.valueOf(ecgData.v5.get(i))) / 1.5);
                        }
                    }

                    if (filterEnabled) {

                        if (listSize9 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries9.add(waveSeries9.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries9.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries9.get(k);
                            }

                            waveSeries9.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries9.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v5.clear();
                        ecgData.v5.addAll(waveSeries9);
                    }

                    // Slot 12: x 620, baseline 270, window 270 to 320.
                    drawWaveform(waveSeries9, 12);
                }

                if (listSize10 > 20) {
                    waveSeries10 = new ArrayList<>();
                    for (int i = 0; i < listSize10; i++) {
                        if (listSize10 < 450)
                            waveSeries10.add(Double.parseDouble(String.valueOf(ecgData.v6.get(i))) / 1.5);
                        else if (i >= 200) {
                            waveSeries10.add(Double.parseDouble(String.valueOf(ecgData.v6.get(i))) / 1.5);
                        }
                    }

                    if (filterEnabled) {

                        if (listSize10 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries10.add(waveSeries10.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries10.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries10.get(k);
                            }

                            waveSeries10.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries10.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.v6.clear();
                        ecgData.v6.addAll(waveSeries10);
                    }

                    // Slot 11: x 620, baseline 190, window 160 to 240.
                    drawWaveform(waveSeries10, 11);
                }

                // Once it has 450 or more samples, lead2 drops indices up to and including 200,
                // one more than lead1 and v1 to v6 drop: 1000 samples give 799 values.
                if (listSize2 > 20) {
                    waveSeries2 = new ArrayList<>();
                    // The waveSeries3 created here is replaced by the longLead block below
                    // whenever that lead has more than 20 samples.
                    waveSeries3 = new ArrayList<>();
                    for (int i = 0; i < listSize2; i++) {
                        if (listSize2 < 450)
                            waveSeries2.add(Double.parseDouble(String.valueOf(ecgData.lead2.get(i))));
                        else if (i > 200) {
                            waveSeries2.add(Double.parseDouble(String.valueOf(ecgData.lead2.get(i))));
                        }
                    }

                    if (filterEnabled) {

                        if (listSize2 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries2.add(waveSeries2.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries2.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries2.get(k);
                            }

                            waveSeries2.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries2.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.lead2.clear();
                        ecgData.lead2.addAll(waveSeries2);
                    }

                    // Slot 3: x 20, baseline 270, window 240 to 320.
                    drawWaveform(waveSeries2, 3);
                }

                // longLead follows the lead2 pattern, including the cut after index 200. drawTrace
                // draws it as the full-width strip at baseline 110 rather than in a slot.
                if (listSize3 > 20) {

                    waveSeries3 = new ArrayList<>();

                    for (int i = 0; i < listSize3; i++) {
                        if (listSize3 < 450)
                            waveSeries3.add(Double.parseDouble(String.valueOf(ecgData.longLead.get(i))));
                        else if (i > 200) {
                            waveSeries3.add(Double.parseDouble(String.valueOf(ecgData.longLead.get(i))));
                        }
                    }

                    if (filterEnabled) {

                        if (listSize3 < 450) {
                            for (int j = 0; j < 200; j++) {
                                waveSeries3.add(waveSeries3.get(j));
                            }
                        }

                        double ecgVal[] = new double[waveSeries3.size()];

                        try {
                            for (int k = 0; k < ecgVal.length - 1; k++) {
                                ecgVal[k] = waveSeries3.get(k);
                            }

                            waveSeries3.clear();

                            ecgVal = dllavf(ecgVal);

                            for (int l = 0; l < ecgVal.length - 2; l++) {
                                int val = (int) (Math.round(ecgVal[l] * 100) / 100.0);
                                waveSeries3.add((double) val);

                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        ecgData.longLead.clear();
                        ecgData.longLead.addAll(waveSeries3);
                    }

                    drawTrace(waveSeries3, 1);
                }

                // avR, avL and avF are drawn with any non-zero sample count, with no samples
                // dropped, no filtering and a 1.2 divisor, and are appended to the lists made in
                // the constructor. avR goes to slot 7: x 220, baseline 350.
                if (listSize != 0) {

                    for (int i = 0; i < listSize; i++) {
                        waveSeriesE.add(Double.parseDouble(String.valueOf(ecgData.avR.get(i))) / 1.2);
                    }

                    drawWaveform(waveSeriesE, 7);
                }

                if (listSize18 != 0) {

                    for (int i = 0; i < listSize18; i++) {
                        waveSeriesC.add(Double.parseDouble(String.valueOf(ecgData.avL.get(i))) / 1.2);
                    }

                    // Slot 6: x 220, baseline 270, window 240 to 320.
                    drawWaveform(waveSeriesC, 6);
                }
                if (listSize11 != 0) {

                    for (int i = 0; i < listSize11; i++) {
                        waveSeriesD.add(Double.parseDouble(String.valueOf(ecgData.avF.get(i))) / 1.2);
                    }

                    // Slot 5: x 220, baseline 190, window 160 to 240.
                    drawWaveform(waveSeriesD, 5);
                }
                // lead3 is copied unscaled and unfiltered into a fresh list and drawn in slot 2: x
                // 20, baseline 190.
                if (listSize4 != 0) {

                    waveSeries4 = new ArrayList<>();
                    for (int i = 0; i < listSize4; i++) {
                        waveSeries4.add(Double.parseDouble(String.valueOf(ecgData.lead3.get(i))));
                    }

                    drawWaveform(waveSeries4, 2);
                }

                // Lead labels sit 50 points above their slot's baseline at the left edge of each
                // column: y 400 over baseline 350, 320 over 270, 240 over 190, and 160 over the
                // long strip's baseline 110.
                drawText(context.getResources().getString(R.string.i), 20, 400, 0);
                drawText(context.getResources().getString(R.string.ii), 20, 320, 0);
                drawText(context.getResources().getString(R.string.iii), 20, 240, 0);
                drawText("II", 20, 160, 0);
                drawText(context.getResources().getString(R.string.r), 210, 400, 0);
                drawText(context.getResources().getString(R.string.l), 210, 320, 0);
                drawText(context.getResources().getString(R.string.f), 210, 240, 0);
                drawText(context.getResources().getString(R.string.v1), 410, 400, 0);
                drawText(context.getResources().getString(R.string.v2), 410, 320, 0);
                drawText(context.getResources().getString(R.string.v3), 410, 240, 0);
                drawText(context.getResources().getString(R.string.v4), 610, 400, 0);
                drawText(context.getResources().getString(R.string.v5), 610, 320, 0);
                drawText(context.getResources().getString(R.string.v6), 610, 240, 0);

                // Footer row at y 30, then the bottom line at y 10, which ends with reportLabel.
                drawText(context.getResources().getString(R.string.sp), 20, 30, 0);
                drawText(context.getResources().getString(R.string.lim), 180, 30, 0);
                drawText(context.getResources().getString(R.string.ch), 360, 30, 0);
                drawText(summaryText, 520, 30, 0);
                drawText(context.getResources().getString(R.string.cpy) + "          " + reportLabel, 20, 10, 0);

                // The label is drawn in 10 points with a gap in it; heartRateText goes into that
                // gap in 14 points, one point higher.
                drawText("HR       bpm", 694, 535, 0);
                drawText(heartRateText, 715, 536, 5);

                BaseFont ft_temp = null;
                try {
                    ft_temp = BaseFont.createFont("Courier", "Cp1252", false);
                } catch (DocumentException | IOException e) {
                    e.printStackTrace();
                }

                new Font(ft_temp, 10);

                pdfWriter.getDirectContent();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after either inner catch as well, so a partly drawn page is still written out.
            pdfdocument.close();

            // The database row is keyed by ecgData.recordId, while the file name came from the
            // recordId parameter.
            ecgData.fileUrl = pdfFile.getAbsolutePath();
            SDKDatabase.getInstance(context).getRequestAttributesDao().updateFileUrl(ecgData.fileUrl, ecgData.recordId);

        } catch (
                Exception e)

        {
            // Failures in directory set-up, in closing the document or in the database update end
            // up here and are only printed.
            e.printStackTrace();
        }
    }
}
