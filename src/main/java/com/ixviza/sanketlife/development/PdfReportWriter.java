/*
 * Renders one ECG session as a landscape A4 PDF in the public DCIM/sanket folder and records the
 * file's path in the app database. generatePdf drives everything: it opens a PdfWriter into
 * pdfDocument, and drawText, drawScaledGrid, drawGrid and drawWaveform all draw through it, so
 * none of them may run before that writer exists. Samples are trimmed, optionally filtered, then
 * cut into 1600-sample chunks. drawTraceSegment maps each chunk position to a drawWaveform
 * component, which picks a row baseline and centres the trace on it using meanOf. The first page
 * holds up to three rows plus header and footer text, and a second page holds positions 3 to 6
 * with the grids and footer drawn again.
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

public class PdfReportWriter {

    /**
     * Number of full 1600-sample chunks. generatePdf sets it only when more than 1600 samples
     * remain; otherwise it keeps its earlier value, which is 0 on a new instance.
     */
    int chunkCount = 0;
    /**
     * Samples left over after the full chunks, set under the same condition as chunkCount; for
     * example 5000 samples give 3 chunks and 200 here.
     */
    int remainderSamples = 0;
    /**
     * Session being rendered; generatePdf rewrites its samples list in place and stores the PDF
     * path in its doctorName field.
     */
    EcgSessionData sessionData;
    /**
     * Only checked for null; the patient's name, email and phone are read from static fields of
     * UserDetails.
     */
    UserDetails userDetails;
    /**
     * Output file, assigned by generatePdf before the writer is opened; null until the first call.
     */
    public File pdfFile;
    /**
     * Writer for the open document. Every drawing helper takes its direct content from here, so
     * generatePdf must set it before any of them runs.
     */
    private PdfWriter pdfDocument;
    private final Context context;
    private final String footerName;
    /**
     * Value printed next to the HR caption: sessionData.sampleCount as text, or a dash when
     * sessionData.heartRate is below 1.
     */
    private String heartRate;
    private String prInterval;
    private String qtInterval;
    private String qtcInterval;
    private String qrsDuration;
    /**
     * Footer text built once per generatePdf call and reused on every page.
     */
    private String deviceInfo;
    /**
     * When true, generatePdf runs the trimmed samples through Cpf.dllavf and keeps whole-number
     * results.
     */
    private boolean useFilter;


    /**
     * A null enableEcgFilter throws NullPointerException when it is unboxed into useFilter.
     */
    public PdfReportWriter(Context context, String fileName, EcgSessionData data, Boolean enableEcgFilter, UserDetails userDetails) {
        this.context = context;
        footerName = fileName;
        sessionData = data;
        this.useFilter = enableEcgFilter;
        this.userDetails = userDetails;
    }


    /**
     * Writes DCIM/sanket/<filename>.pdf and trims, and possibly filters, sessionData.samples in
     * place. Returns false when DocumentException escapes or the output file cannot be opened. Other I/O
     * failures are printed and still end in true.
     */
    @NonNull
    public Boolean generatePdf(String filename) {
        try {
            // The folder path is built as a string from the public DCIM directory. mkdir creates
            // only the last level and its result is not checked, so if the parent is missing,
            // opening the stream below throws FileNotFoundException and the method returns false.
            String baseFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/sanket";
            File file = new File(baseFolder);
            if (!file.exists())
                file.mkdir();
            String name = filename + ".pdf";
            pdfFile = new File(file, name);
            // An existing file with this name is kept here and then truncated when the
            // FileOutputStream opens it.
            if (!pdfFile.exists()) {
                try {
                    // A failure here is only printed; opening the FileOutputStream creates the
                    // file anyway when it can.
                    pdfFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            new Font(Font.HELVETICA, 12).getCalculatedBaseFont(false);
            new Rectangle(800, 612);
            // PageSize.A4.rotate() gives a page 842 wide and 595 high, measured from the
            // bottom-left corner. This is the coordinate space for every text and grid call below,
            // and the page edge bounds the grids, which are drawn out to 900 by 960.
            Document itextDocument = new Document(PageSize.A4.rotate());
            try {
                // getInstance binds the writer to the document and may throw DocumentException,
                // which the outer handler catches; open must come before anything is drawn on the
                // direct content.
                pdfDocument = PdfWriter.getInstance(itextDocument, new FileOutputStream(pdfFile.getAbsoluteFile()));
                itextDocument.open();
                new PdfPTable(3);

                String nameOfPatient = "";
                // The instance serves only as a null check; the values come from static
                // UserDetails fields. A null or empty field leaves a blank, so three blanks print
                // as a bare " /  / ".
                if (userDetails != null && UserDetails.fnameOfPatient != null && !UserDetails.fnameOfPatient.isEmpty()) {
                    nameOfPatient = UserDetails.fnameOfPatient;
                }

                String emailOfPatient = "";
                if (userDetails != null && UserDetails.emailOfPatient != null && !UserDetails.emailOfPatient.isEmpty()) {
                    emailOfPatient = UserDetails.emailOfPatient;
                }

                String phoneOfPatient = "";
                if (userDetails != null && UserDetails.phoneOfPatient != null && !UserDetails.phoneOfPatient.isEmpty()) {
                    phoneOfPatient = UserDetails.phoneOfPatient;
                }

                // The grids are drawn before any trace or text, so the traces and labels paint
                // over them.
                drawScaledGrid();
                drawGrid();

                // sessionData.heartRate picks this branch and also the header branch further down,
                // so a value below 1 gives dashes here and bare labels there.
                if (sessionData.heartRate >= 1) {
                    heartRate = "" + sessionData.sampleCount;
                    prInterval = "" + sessionData.abnormalCount;
                    qtInterval = "" + sessionData.noiseCount;
                    qtcInterval = "" + sessionData.pauseCount;
                    qrsDuration = "" + sessionData.artifactCount;
                } else {
                    heartRate = "-";
                    prInterval = "-";
                    qtInterval = "-";
                    qtcInterval = "-";
                    qrsDuration = "-";
                }

                // Built once and reused in each footer, on the first and any second page.
                deviceInfo = "Battery Level : " + sessionData.heartRate + "% Device Id: " + sessionData.reportTitle;


                // Drop the first 199 samples and the last one
                if (sessionData.samples.size() > 199) {
                    // subList returns a view backed by the old list, and the later clear and
                    // addAll act through it. Example: 2000 samples keep indices 199 to 1998, which
                    // is 1800 samples. Exactly 200 samples leave an empty view, and 199 or fewer
                    // are not trimmed.
                    sessionData.samples = sessionData.samples.subList(199, sessionData.samples.size() - 1);
                }

                ArrayList<Double> currentSamples;
                if (useFilter) {
                    currentSamples = new ArrayList<>();
                    double[] toFilterArray = new double[sessionData.samples.size()];
                    try {
                        // Every sample is copied into toFilterArray before it is passed to the
                        // filter.
                        for (int i = 0; i < sessionData.samples.size(); i++) {
                            toFilterArray[i] = sessionData.samples.get(i);
                        }
                        // Cpf.dllavf receives the whole trimmed sequence in one call.
                        double[] filterArray = Cpf.dllavf(toFilterArray);
                        // The last two filter outputs are dropped. Each kept value is rounded to
                        // two decimals and then truncated toward zero, so 12.347 becomes 12.35 and
                        // then 12.0, and -12.7 becomes -12.0.
                        for (int i = 0; i < filterArray.length - 2; i++) {
                            double convertedDouble = (Math.round(filterArray[i] * 100.0) / 100.0);
                            currentSamples.add((double) ((int) convertedDouble));
                        }
                    } catch (Exception e) {
                        // Any exception stops the copy, and whatever currentSamples already holds,
                        // possibly nothing, replaces the samples below.
                        e.printStackTrace();
                    }
                    // Clearing and refilling changes sessionData.samples in place, so the session
                    // keeps the filtered values after generatePdf returns.
                    sessionData.samples.clear();
                    sessionData.samples.addAll(currentSamples);
                }

                // Example: 5000 samples give chunkCount 3 and remainderSamples 200. Exactly 1600
                // leaves the condition false, so the whole list is treated as the remainder and
                // drawn in slot 0.
                int remainingSamples = sessionData.samples.size();
                if (remainingSamples > 1600) {
                    chunkCount = remainingSamples / 1600;
                    remainderSamples = remainingSamples % 1600;
                }

                // First-page loop. The break at position 2 limits it to positions 0, 1 and 2, and
                // each chunk covers indices position * 1600 up to, but not including, the next
                // multiple of 1600.
                for (int position = 0; position < chunkCount; position++) {
                    int sampleCount = position * 1600;
                    final int sampleLimit = sampleCount + 1600;
                    ArrayList<Double> currentSamplesTenSeconds = new ArrayList<>();
                    // The size check keeps reads inside the list; for a full chunk it passes on
                    // every step.
                    for (; sampleCount < sampleLimit; sampleCount++) {
                        if (sampleCount < sessionData.samples.size()) {
                            // pageIndex selects the scaling: 1, 2 and 8 keep the value, 3 to 7
                            // divide it by 1.5, and any other value adds nothing. That leaves an
                            // empty list, which drawWaveform skips.
                            if (sessionData.pageIndex == 1)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                            else if (sessionData.pageIndex == 2)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                            else if (sessionData.pageIndex == 3)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                            else if (sessionData.pageIndex == 4)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                            else if (sessionData.pageIndex == 5)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                            else if (sessionData.pageIndex == 6)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                            else if (sessionData.pageIndex == 7)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                            else if (sessionData.pageIndex == 8)
                                currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                        }
                    }
                    // Position 0 maps to component 4 with baseline 340, position 1 to component 3
                    // with baseline 240, and position 2 to component 2 with baseline 140.
                    drawTraceSegment(currentSamplesTenSeconds, position);
                    if (position == 2) {
                        break;
                    }
                }


                // Patient line at the top right; y 550 is near the top of the 595-high page.
                drawText(nameOfPatient + " / " + emailOfPatient + " / " + phoneOfPatient, 380, 550, 0);

                // With heartRate below 1 only the labels print, plus fixed SDNN, RMSSD, MRR and
                // PNN50 captions with no values after them.
                if (sessionData.heartRate < 1) {
                    drawText(context.getResources().getString(R.string.mer), 20, 550, 0);
                    drawText(context.getResources().getString(R.string.qrs), 20, 535, 0);

                    drawText(context.getResources().getString(R.string.qt), 20, 520, 0);
                    drawText(context.getResources().getString(R.string.pr), 20, 505, 0);

                    drawText("SDNN      :", 20, 490, 0);
                    drawText("RMSSD     :", 20, 475, 0);
                    drawText("MRR       :", 20, 460, 0);
                    drawText("PNN50     :", 20, 445, 0);
                } else {
                    drawText(context.getResources().getString(R.string.mer), 20, 550, 0);
                    // A zero count prints the label followed by a dash; otherwise the count
                    // follows after a space. The QT line shows noiseCount and pauseCount joined by
                    // " / ".
                    drawText(sessionData.artifactCount == 0 ? context.getResources().getString(R.string.qrs) + "-" : context.getResources().getString(R.string.qrs) + " " + sessionData.artifactCount, 20, 535, 0);

                    drawText(sessionData.noiseCount == 0 ? context.getResources().getString(R.string.qt) + "-" : context.getResources().getString(R.string.qt) + " " + sessionData.noiseCount + " / " + sessionData.pauseCount, 20, 520, 0);
                    drawText(sessionData.abnormalCount == 0 ? context.getResources().getString(R.string.pr) + "-" : context.getResources().getString(R.string.pr) + " " + sessionData.abnormalCount, 20, 505, 0);

                    // These lines print averageHr, minHr and duration after the sd, rm and mr
                    // strings; this branch has no fourth line at y 445.
                    drawText(context.getResources().getString(R.string.sd) + " " + sessionData.averageHr, 20, 490, 0);
                    drawText(context.getResources().getString(R.string.rm) + " " + sessionData.minHr, 20, 475, 0);
                    drawText(context.getResources().getString(R.string.mr) + " " + sessionData.duration, 20, 460, 0);
                }

                // Second column of fixed unit and range text at x 180, drawn in both branches.
                drawText("ms        70 - 120 ms", 180, 535, 0);
                drawText("ms        300 - 400 / 380 - 440 ms", 180, 520, 0);
                drawText("ms        120 - 200 ms", 180, 505, 0);
                drawText("ms        ", 180, 490, 0);
                drawText("ms        ", 180, 475, 0);
                drawText("ms        ", 180, 460, 0);

                // The lead label at (20, 415) follows the same pageIndex values as the scaling
                // above; any other value draws no label.
                if (sessionData.pageIndex == 1) {
                    drawText(context.getResources().getString(R.string.i), 20, 415, 0);

                } else if (sessionData.pageIndex == 2) {
                    drawText(context.getResources().getString(R.string.v1), 20, 415, 0);

                } else if (sessionData.pageIndex == 3) {
                    drawText(context.getResources().getString(R.string.v2), 20, 415, 0);

                } else if (sessionData.pageIndex == 4) {
                    drawText(context.getResources().getString(R.string.v3), 20, 415, 0);

                } else if (sessionData.pageIndex == 5) {
                    drawText(context.getResources().getString(R.string.v4), 20, 415, 0);

                } else if (sessionData.pageIndex == 6) {
                    drawText(context.getResources().getString(R.string.v5), 20, 415, 0);

                } else if (sessionData.pageIndex == 7) {
                    drawText(context.getResources().getString(R.string.v6), 20, 415, 0);

                } else if (sessionData.pageIndex == 8) {
                    drawText(context.getResources().getString(R.string.ii), 20, 415, 0);

                }

                drawText(context.getResources().getString(R.string.sp), 20, 30, 0);
                drawText(context.getResources().getString(R.string.lim), 180, 30, 0);
                drawText(context.getResources().getString(R.string.ch), 360, 30, 0);
                drawText(deviceInfo, 520, 30, 0);
                drawText(context.getResources().getString(R.string.cpy) + "          " + footerName, 20, 10, 0);
                drawText("HR       bpm", 694, 535, 0);
                // Component 5 draws this value at size 14, larger than the size-10 labels around
                // it.
                drawText(heartRate, 715, 536, 5);
                // Chunks 3 and up are drawn after itextDocument.newPage(), with the grids and footer
                // drawn again. Only slots 3 to 6 have a baseline, so at most seven full chunks
                // (11200 samples) are plotted overall.
                if (chunkCount > 3) {
                    // Header text, patient line and HR value are not repeated on this page; only
                    // the grids, traces and footer are.
                    itextDocument.newPage();
                    drawScaledGrid();
                    drawGrid();

                    // Same slicing and pageIndex scaling as the first loop, with no break.
                    // Positions 3 to 6 become components 1, 0, -1 and -2, with baselines 475, 375,
                    // 275 and 175.
                    for (int position = 3; position < chunkCount; position++) {
                        int sampleCount = position * 1600;
                        final int sampleLimit = sampleCount + 1600;
                        ArrayList<Double> currentSamplesTenSeconds = new ArrayList<>();
                        for (; sampleCount < sampleLimit; sampleCount++) {
                            if (sampleCount < sessionData.samples.size()) {
                                if (sessionData.pageIndex == 1)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                                else if (sessionData.pageIndex == 2)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                                else if (sessionData.pageIndex == 3)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                                else if (sessionData.pageIndex == 4)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                                else if (sessionData.pageIndex == 5)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                                else if (sessionData.pageIndex == 6)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                                else if (sessionData.pageIndex == 7)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))) / 1.5);
                                else if (sessionData.pageIndex == 8)
                                    currentSamplesTenSeconds.add(Double.parseDouble(String.valueOf(sessionData.samples.get(sampleCount))));
                            }
                        }
                        drawTraceSegment(currentSamplesTenSeconds, position);

                    }
                    // Footer for the second page, drawn after its traces.
                    drawText(context.getResources().getString(R.string.sp), 20, 30, 0);
                    drawText(context.getResources().getString(R.string.lim), 180, 30, 0);
                    drawText(context.getResources().getString(R.string.ch), 360, 30, 0);
                    drawText(deviceInfo, 520, 30, 0);
                    drawText(context.getResources().getString(R.string.cpy) + "          " + footerName, 20, 10, 0);
                }
                // Remainder list: indices from chunkCount * 1600 to the end, with the same
                // pageIndex scaling; with chunkCount 0 it covers the whole list.
                ArrayList<Double> remainingSamplesList = new ArrayList<>();

                for (int j = chunkCount * 1600; j < sessionData.samples.size(); j++) {
                    if (sessionData.pageIndex == 1)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))));
                    else if (sessionData.pageIndex == 2)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))));
                    else if (sessionData.pageIndex == 3)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))) / 1.5);
                    else if (sessionData.pageIndex == 4)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))) / 1.5);
                    else if (sessionData.pageIndex == 5)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))) / 1.5);
                    else if (sessionData.pageIndex == 6)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))) / 1.5);
                    else if (sessionData.pageIndex == 7)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))) / 1.5);
                    else if (sessionData.pageIndex == 8)
                        remainingSamplesList.add(Double.parseDouble(String.valueOf(sessionData.samples.get(j))));
                }

                // The remainder goes in the slot right after the last full chunk. For example,
                // chunkCount 2 puts it at slot 2, baseline 140. With chunkCount 3 the grids and
                // footer are drawn again after itextDocument.newPage(), because slot 3 starts the second
                // set. With chunkCount 0 (any count of 1600 or fewer) it goes in slot 0. With 7
                // and above no branch matches and the remainder is not plotted. Exactly 4800
                // samples still take the chunkCount 3 branch, with an empty list.
                if (chunkCount == 0) {
                    drawTraceSegment(remainingSamplesList, 0);
                } else if (chunkCount == 1) {
                    drawTraceSegment(remainingSamplesList, 1);
                } else if (chunkCount == 2) {
                    drawTraceSegment(remainingSamplesList, 2);
                } else if (chunkCount == 3) {
                    // The chunkCount > 3 block above did not run in this case, so this branch
                    // opens the second page and draws its grids and footer itself.
                    itextDocument.newPage();
                    drawScaledGrid();
                    drawGrid();
                    drawText(context.getResources().getString(R.string.sp), 20, 30, 0);
                    drawText(context.getResources().getString(R.string.lim), 180, 30, 0);
                    drawText(context.getResources().getString(R.string.ch), 360, 30, 0);
                    drawText(deviceInfo, 520, 30, 0);
                    drawText(context.getResources().getString(R.string.cpy) + "          " + footerName, 20, 10, 0);
                    drawTraceSegment(remainingSamplesList, 3);
                } else if (chunkCount == 4) {
                    // For chunkCount 4 to 6 the second page already exists from the block above,
                    // so the remainder joins it with no new page.
                    drawTraceSegment(remainingSamplesList, 4);
                } else if (chunkCount == 5) {
                    drawTraceSegment(remainingSamplesList, 5);
                } else if (chunkCount == 6) {
                    drawTraceSegment(remainingSamplesList, 6);
                }

                BaseFont courierFont = null;
                try {
                    courierFont = BaseFont.createFont("Courier", "Cp1252", false);
                } catch (DocumentException | IOException e) {
                    e.printStackTrace();
                }
                new Font(courierFont, 10);
                pdfDocument.getDirectContent();
            } catch (FileNotFoundException e) {
                // A FileNotFoundException, such as one raised while opening the output stream,
                // returns false before the document is closed or the database is updated.
                e.printStackTrace();
                return false;
            }

            // Reached only when the FileOutputStream was opened.
            itextDocument.close();
            // close writes out the finished PDF before its path is recorded. The absolute path
            // goes into sessionData.doctorName and is passed with sessionData.startTime to
            // updateFileUrl.
            sessionData.doctorName = pdfFile.getAbsolutePath();
            SDKDatabase.getInstance(context).getRequestAttributesDao().updateFileUrl(sessionData.doctorName, sessionData.startTime);
            return true;
        } catch (DocumentException e) {
            // A DocumentException from getInstance ends here, and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Averages sample / -10 over the list, truncating to int at each addition and then dividing as
     * integers; an empty list gives 0. Example: two samples of -2005 each add 200.5, the running
     * sum becomes 200 and then 400, and the mean is 200 rather than 200.5.
     */
    private int meanOf(@NonNull ArrayList<Double> arrayList) {
        int meanValue = 0;
        if (arrayList.size() != 0) {

            int sum = 0;
            for (int i = 0; i < arrayList.size(); i++) {
                // Casting the running total on every step loses fractions term by term, and the
                // cast truncates toward zero for negative totals as well.
                sum = (int) (sum + arrayList.get(i) / -10.0);
            }

            meanValue = sum / arrayList.size();
        }
        return meanValue;
    }

    /**
     * component picks the size: 1 gives 28 and also applies Color.WHITE, 5 gives 14, and everything
     * else gives 10. The font is reloaded from the asset path on every call. A load failure is
     * only printed, and drawing continues.
     */
    private void drawText(String text, float x, float y, int component) {
        // Each call fetches the direct content from pdfDocument, so text lands on whichever page
        // is current.
        PdfContentByte ecgPlotingContext = pdfDocument.getDirectContent();
        BaseFont robotoMedium = null;
        try {
            robotoMedium = BaseFont.createFont("assets/fonts/DarkCourierBold.ttf", "UTF-8", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }

        // saveState and restoreState bracket the text, so the white fill set for component 1 does
        // not carry over to later drawing.
        ecgPlotingContext.saveState();
        ecgPlotingContext.beginText();
        // With two arguments, setTextMatrix places the start of the text baseline at (x, y) with
        // no rotation or scaling.
        ecgPlotingContext.setTextMatrix(x, y);

        if (component == 1) {
            ecgPlotingContext.setFontAndSize(robotoMedium, 28);
            ecgPlotingContext.setColorFill(Color.WHITE);
        } else if (component == 0) {
            ecgPlotingContext.setFontAndSize(robotoMedium, 10);
        } else if (component == 5) {
            ecgPlotingContext.setFontAndSize(robotoMedium, 14);
        } else
            ecgPlotingContext.setFontAndSize(robotoMedium, 10);


        ecgPlotingContext.showText(text);
        ecgPlotingContext.endText();
        ecgPlotingContext.restoreState();
    }


    // Fine background grid, lines 3.2 units apart
    private void drawScaledGrid() {
        // Draws on the current page, so generatePdf calls it again after each newPage.
        PdfContentByte cb = pdfDocument.getDirectContent();
        try {
            BaseFont.createFont("Courier", "Cp1252", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        cb.saveState();
        cb.setLineWidth(0.4f);
        // Same pink stroke as the major grid, but at width 0.4, so the 1.0-wide major lines stand
        // out over it.
        cb.setColorStroke(new Color(251, 193, 182));

        double xPos = 16;
        double yPos = 16;
        // Each pass draws a line up to y 960 at the current x, then moves to y 0 at the next x, so
        // every later segment is a full vertical line. The first lineTo repeats this moveTo point,
        // so the first visible vertical line is at x 19.2.
        cb.moveTo(16f, 960f);
        while (xPos <= 900) {
            cb.lineTo((float) xPos, 960.0f);
            // x is built by repeated adds of 3.2, so later lines carry small floating-point
            // rounding; the loop makes 277 passes before x goes past 900.
            xPos += 3.2;
            cb.moveTo((float) xPos, 0.0f);
        }
        // Horizontal pass: each line runs from (0, y) to (900, y), starting at y 16 and repeating
        // every 3.2 while y stays at or below 960.
        cb.moveTo(0f, 16f);
        while (yPos <= 960) {
            cb.lineTo(900.0f, (float) yPos);
            yPos += 3.2;
            cb.moveTo(0.0f, (float) yPos);
        }
        // One stroke call paints every segment of the path built above.
        cb.stroke();
        cb.restoreState();
    }

    // Major grid, lines 16 units apart
    private void drawGrid() {
        // Like drawScaledGrid, this draws on the current page and is called again for the second
        // page.
        PdfContentByte cb = pdfDocument.getDirectContent();
        try {
            BaseFont.createFont("Courier", "Cp1252", false);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        cb.saveState();
        cb.setLineWidth(1.0f);
        cb.setColorStroke(new Color(251, 193, 182));

        // Integer steps make the bounds exact: x runs from 16 to 896 (56 times) and y from 16 to
        // 960 (60 times). The same Color arguments are used as in drawScaledGrid.
        int xPos = 16;
        int yPos = 16;
        // As in drawScaledGrid, the first lineTo goes to this same point, so the first visible
        // vertical line is at x 32.
        cb.moveTo(xPos, 960);
        while (xPos <= 900) {
            cb.lineTo(xPos, 960);
            xPos += 16;
            cb.moveTo(xPos, 0);
        }
        // Horizontal lines start from the left edge, so their first one, at y 16, is visible.
        cb.moveTo(0, yPos);
        while (yPos <= 960) {
            cb.lineTo(900, yPos);
            yPos += 16;
            cb.moveTo(0, yPos);
        }
        cb.stroke();
        cb.restoreState();
    }


    // Plots one trace row; the component selects the row's baseline and vertical offset
    private void drawWaveform(@NonNull ArrayList<Double> currentTenSecondDyanmic, int component) {

        // An empty list draws nothing and leaves the line width untouched.
        if (currentTenSecondDyanmic.size() != 0) {
            PdfContentByte cb = pdfDocument.getDirectContent();
            // The width is set before saveState, so it stays in effect after restoreState at the
            // end.
            cb.setLineWidth(0.7f);
            try {
                BaseFont.createFont("Courier", "Cp1252", false);
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
            }
            cb.saveState();

            double xPos = 0;
            double yPos = 0;
            int size = 0;
            double baseLine = 0.0;
            // Each component from -2 to 4 caps the row at 1600 points, starts x at 20 and sets its
            // baseline. Any other component leaves size at 0, so the plotting loop below never
            // runs.
            if (component == 1) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 475;
            }
            if (component == 2) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 140;
            }
            if (component == 3) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 240;
            }

            if (component == 4) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 340;
            }

            if (component == 0) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 375;
            }

            if (component == -1) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 275;
            }

            if (component == -2) {
                if (currentTenSecondDyanmic.size() < 1600) {
                    size = currentTenSecondDyanmic.size();
                } else {
                    size = 1600;
                }
                xPos = 20;
                baseLine = 175;
            }


            // The last two entries of the list are never plotted: 1600 samples give 1598 points,
            // with x running from 20.5 to 819 in steps of 0.5.
            for (int position = 0; position < (size - 2); position++) {
                xPos += 0.5;

                try {

                    // Outside the middle band every case reduces to baseLine + sample / -10 -
                    // mean, which centres the row on its baseline. Example for component 4: mean
                    // 250 and sample -2700 give 340 + 270 - 250 = 360. Inside the middle band (400
                    // to 500 here, 300 to 400 for component 4) the raw sample / -10 is used with
                    // no baseline, except for components 0 and -1, whose middle bands do not hold
                    // their baselines. Dividing by -10 flips the sign, so larger samples plot lower.
                    // meanOf returns the same value for every point of a row.
                    if (component == 1) {
                        int meanValue = meanOf(currentTenSecondDyanmic);

                        // A mean exactly on a band edge (400 or 500 here) is centred like the
                        // outer bands.
                        if (meanValue <= 400) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (400 - meanValue);
                            yPos = baseLine - 400 + yPos;
                        } else if (meanValue > 400 && meanValue < 500) {
                            // Example: mean 450 and sample -4600 give 460, plotted 15 below the
                            // 475 baseline.
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue >= 500) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 500);
                            yPos = baseLine - 500 + yPos;
                        }

                    } else if (component == 2) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue <= 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue >= 200) {
                            // Example: mean 250 and sample -3000 give 300 - 50 = 250, then 140 -
                            // 200 + 250 = 190, which is the same as 140 + 300 - 250.
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }

                    } else if (component == 3) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        // Example: mean 150 and sample -1000 give 100 + 50 = 150, then 240 - 200 +
                        // 150 = 190, which is the same as 240 + 100 - 150.
                        if (meanValue <= 200) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (200 - meanValue);
                            yPos = baseLine - 200 + yPos;
                        } else if (meanValue > 200 && meanValue < 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue >= 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 4) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue <= 300) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (300 - meanValue);
                            yPos = baseLine - 300 + yPos;
                        } else if (meanValue > 300 && meanValue < 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue >= 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 0) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue <= 200) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (200 - meanValue);
                            yPos = baseLine - 200 + yPos;
                        } else if (meanValue > 200 && meanValue < 300) {
                            // Example: mean 250 and sample -2600 give 375 + 260 - 250 = 385, so
                            // the row stays centred on 375.
                            yPos = baseLine + currentTenSecondDyanmic.get(position) / -10 - meanValue;
                        } else if (meanValue >= 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == -1) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue <= 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            // Example: mean 150 and sample -1800 give 275 + 180 - 150 = 305.
                            yPos = baseLine + currentTenSecondDyanmic.get(position) / -10 - meanValue;
                        } else if (meanValue >= 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }
                    } else if (component == -2) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue <= 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue >= 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }
                    } else if (component == 5) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }
                    } else if (component == 6) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 200) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (200 - meanValue);
                            yPos = baseLine - 200 + yPos;
                        } else if (meanValue > 200 && meanValue < 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 7) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 300) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (300 - meanValue);
                            yPos = baseLine - 300 + yPos;
                        } else if (meanValue > 300 && meanValue < 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 8) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }
                    } else if (component == 9) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 200) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (200 - meanValue);
                            yPos = baseLine - 200 + yPos;
                        } else if (meanValue > 200 && meanValue < 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 10) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 300) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (300 - meanValue);
                            yPos = baseLine - 300 + yPos;
                        } else if (meanValue > 300 && meanValue < 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 11) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 100) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (100 - meanValue);
                            yPos = baseLine - 100 + yPos;
                        } else if (meanValue > 100 && meanValue < 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 200) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 200);
                            yPos = baseLine - 200 + yPos;
                        }
                    } else if (component == 12) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 200) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (200 - meanValue);
                            yPos = baseLine - 200 + yPos;
                        } else if (meanValue > 200 && meanValue < 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 300) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    } else if (component == 13) {
                        int meanValue = meanOf(currentTenSecondDyanmic);
                        if (meanValue < 300) {
                            yPos = (currentTenSecondDyanmic.get(position) / -10) + (300 - meanValue);
                            yPos = baseLine - 300 + yPos;
                        } else if (meanValue > 300 && meanValue < 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                        } else if (meanValue > 400) {
                            yPos = currentTenSecondDyanmic.get(position) / -10;
                            yPos = yPos - (meanValue - 300);
                            yPos = baseLine - 300 + yPos;
                        }
                    }

                } catch (IndexOutOfBoundsException e) {
                }
                // Calling lineTo and then moveTo to the same point ends each segment there and
                // starts the next one from it, so consecutive samples are joined.
                cb.lineTo((float) xPos, (float) yPos);
                cb.moveTo((float) xPos, (float) yPos);
            }

            // The whole row is stroked as one path, and restoreState then returns to the graphics
            // state saved after the width change.
            cb.stroke();
            cb.restoreState();

        }
    }

    /**
     * Turns a chunk position into a drawWaveform component by subtracting it from 4, so positions
     * 0 to 6 become components 4 down to -2, with baselines 340, 240, 140, 475, 375, 275 and 175.
     * Position 3, at 475, is the top row of the second page.
     */
    private void drawTraceSegment(ArrayList<Double> currentSamples, int component) {
        component = 4 - component;

        drawWaveform(currentSamples, component);
    }

}
