/*
 * Builds SVG chart markup from numeric series and can also save it as an .svg file and as a JPEG
 * rendered through Batik, both under a per-day directory read from configuration. A caller
 * constructs it with a chart type and sizes, supplies data, labels, colors, legends and average
 * lines, then calls createSVG. createSVG runs setChartData (stacking and value range), then
 * calcuBasicValue (grid step, shift for negatives, pixel units, axis positions), then the draw
 * methods, which read those shared fields. Their output is spliced into the "svg.default"
 * template. createAverLineChart is a separate path that computes its own scales for one line and
 * one point.
 */
package eproject.util;

import eproject.Sys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;

/**
 * Draw a SVG file.
*/

public class SVGUtil {
  /**
   * Flattened input values. Position (i*twoLength + j)*threeLength + k holds row i, series j,
   * stack layer k.
   */
  private double data[];
  /**
   * Stacked and shifted values in data units. Each createSVG rebuilds this from data, so drawing
   * code reads these values while tooltips read the raw data.
   */
  private double chartData[];
  /**
   * Reference values drawn as horizontal lines. setChartData also includes them in min and max, so
   * they widen the axis range even for chart types that do not draw them.
   */
  private double avgData[];
  /**
   * avgData plus tranValue. It is filled only for line and vertical bar charts, and that is the
   * only place drawAvgLine reads it.
   */
  private double avgChartData[];
  /**
   * Grid markup read from configuration. null makes createSVG load the default grid for the chart
   * direction, and any other value is reused on every later call.
   */
  private String grid;
  private String label[];
  /**
   * Indexed [row][layer]. Bar charts pick the row per category (single series) or per series, and
   * pick the column per stack layer. Pie slices and rect legends read column 0 only.
   */
  private String color[][];
  /**
   * Style for each average line, kept the same length as avgData by addAvgData.
   */
  private String avgStyle[];
  /**
   * Legend texts, matched by index with legendType.
   */
  private ArrayList legend = new ArrayList();
  private ArrayList legendType = new ArrayList();

  /**
   * Total value count is oneLength*twoLength*threeLength. setData leaves unused dimensions at 1.
   */
  private int oneLength = 0; // one row data length
  private int twoLength = 0; // two column data length
  private int threeLength = 0; // three depth data length

  /**
   * Offset added to every value so negative values are drawn above the plot bottom. It is reset to
   * 0 for each chart and set only when min < 0 on a line or vertical bar chart.
   */
  private double tranValue = 0;
  /**
   * Starts at the extreme opposite end so the first compared value always replaces it.
   */
  private double min = Double.MAX_VALUE;
  private double max = -Double.MAX_VALUE;
  /**
   * Axis span in data units. The grid rounding raises it to a multiple of unitGrid plus one extra
   * step.
   */
  private double absMax;
  /**
   * Data units between grid lines, always 1, 2 or 5 times a power of ten.
   */
  private double unitGrid;
  /**
   * For line and vertical bar charts this is pixels per category slot. For horizontal bars and
   * createAverLineChart it is pixels per data unit.
   */
  private double unitWidth;
  /**
   * Pixels per data unit on vertical-value charts, and pixels per category on horizontal bars.
   */
  private double unitHeight;
  private int width;
  private int height;
  /**
   * Plot area size. createSVG centres it inside width x height.
   */
  private int chartWidth;
  private int chartHeight;

  private int chartType;
  /**
   * 0 means bar thickness is derived from the category slot size. A nonzero value is split across
   * the series of a category.
   */
  private int barWidth = 0;
  private int barHeight = 0;
  /**
   * drawYGrid labels only every n-th grid line. 1 labels all of them.
   */
  private int scaleSkipNum = 1;

  /**
   * Axis endpoints. The constructor sets them, and each createSVG resets them before
   * calcuBasicValue moves them for negative data.
   */
  private Line xAxis;
  private Line yAxis;

  /**
   * File-system directory for written files. urlPath is the matching web prefix, and both end in
   * the same date folder.
   */
  private String path;
  private String urlPath;
  private String imageFileName;
  private String fileName;

  /**
   * Values for chartType. createSVG draws LineChart, BarChartY, BarChartX and PieChart.
   * AverLineChart has no branch there and createAverLineChart is called directly instead.
   */
  public static final int LineChart      = 1;
  public static final int BarChartY      = 3;
  public static final int BarChartX      = 4;
  public static final int AverLineChart  = 5;
  public static final int PieChart       = 6;
  /**
   * drawLegend draws a colour swatch only for RectLegend. Every other type is drawn as plain text.
   */
  public static final String RectLegend  = "rect";
  public static final String MarkLegend  = "mark";
  public static final String TextLegend  = "text";

  /**
   * Permutation of indices into markColor. markRotation shifts it, so each block of ten line
   * series gets the same ten colours in a shifted order.
   */
  private int[] mark = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  public static final String[] markColor = { "#5079D6",
                                             "#EF2E40",
                                             "#FFC700",
                                             "#8BBE19",
                                             "#06BACE",
                                             "#B424DD",
                                             "#2D28DB",
                                             "#EE26FF",
                                             "#FFFF00",
                                             "#2AC926"
  };

  /**
   * Three series rows, each with two stack-layer colours.
   */
  public static final String[][] defaultStackBarChartColor = { {"#586EDE", "#A375E7"},
                                                               {"#991ED2", "#D541C2"},
                                                               {"#FF9000", "#E2B915"}
  };

  /**
   * Eleven rows of one colour each. Categories or series beyond the rows wrap only where the code
   * takes a modulo.
   */
  public static final String[][] defaultBarChartColor = { {"#5079D6"},
                                                          {"#EF2E40"},
                                                          {"#FFC700"},
                                                          {"#8BBE19"},
                                                          {"#06BACE"},
                                                          {"#B424DD"},
                                                          {"#2D28DB"},
                                                          {"#EE26FF"},
                                                          {"#FFFF00"},
                                                          {"#2AC926"},
                                                          {"#00FFFF"}
  };

  /**
   * One row of eleven colours. With a single series (row 0), stack layer k takes column k.
   */
  public static final String[][] seqBarChartColor = { {"#5079D6",
                                                       "#EF2E40",
                                                       "#FFC700",
                                                       "#8BBE19",
                                                       "#06BACE",
                                                       "#B424DD",
                                                       "#2D28DB",
                                                       "#EE26FF",
                                                       "#FFFF00",
                                                       "#2AC926",
                                                       "#00FFFF"}
  };

  /**
   * Formats axis scale numbers. calcuBasicValue replaces it with a one-decimal format whenever the
   * grid step is 1 or smaller, which overrides setScaleFormat.
   */
  DecimalFormat scaleFormat = new DecimalFormat("#,###");
  /**
   * Formats the raw values shown in bar and line tooltips.
   */
  DecimalFormat dfFormat = new DecimalFormat("#,###");
  
  /**
   * Uses today's date as yyyyMMdd for the output folder name.
   */
  public SVGUtil(int chartType, int width, int height, int chartWidth, int chartHeight) {
    this(chartType, width, height, chartWidth, chartHeight, new SimpleDateFormat("yyyyMMdd").format(new Date()));
  }

  /**
   * The axes start 5 px past the origin so each axis draws a small tick at the corner. The date
   * string is appended to both the URL and the directory, and the directory is created if absent.
   */
  public SVGUtil(int chartType, int width, int height, int chartWidth, int chartHeight, String yymmdd) {
    this.width = width;
    this.height = height;
    this.chartWidth = chartWidth;
    this.chartHeight = chartHeight;
    xAxis = new Line(-5, chartHeight, chartWidth, chartHeight);
    yAxis = new Line(0, 0, 0, chartHeight+5);
    this.chartType = chartType;
    // A missing setting becomes the prefix "null".
    urlPath = Sys.config.getString("chart.url") + yymmdd;
    path = Sys.config.getString("chart.path") + yymmdd;
    File file = new File(path);
    if(!file.exists()) file.mkdirs();
  }

  /**
   * Rejoins the configured parts with commas, then puts value into every "#value#", for example
   * the plot width so grid lines span the chart. On any exception grid becomes null.
   */
  public void setGrid(String id, String value) {
    try {
      grid = "";
      String[] tempGrid = Sys.config.getStringArray(id);
      for(int i=0; i<tempGrid.length; i++) {
        if(i>0) grid += ",";
        grid += tempGrid[i];
      }
      grid = grid.replaceAll("#value#", value);
    } catch (Exception e) {
      grid = null;
    }
  }
  
  /**
   * Clears the grid. The next createSVG then loads the default grid from configuration again.
   */
  public void hideGrid() {
    grid = null;
  }

  /**
   * Each value becomes its own row with one series, which is the shape pie charts and
   * single-series bar charts read.
   */
  public void setData(double data[]) {
    this.data = data;
    oneLength = data.length;
    twoLength = 1;
    threeLength = 1;
  }

  /**
   * Flattens row by row. Every row must have data[0].length values, otherwise later indexes shift.
   * An empty outer array fails on data[0].
   */
  public void setData(double data[][]) {
    this.data = new double[data.length * data[0].length];

    int index = 0;
    for(int i=0; i<data.length; i++)
      for(int j=0; j<data[i].length; j++)
        this.data[index++] = data[i][j];

    oneLength = data.length;
    twoLength = data[0].length;
    threeLength = 1;
  }

  public void setData(double data[][][]) {
    setData(data, false);
  }

  /**
   * Every [i][j] block must have the sizes of data[0] and data[0][0].
   */
  public void setData(double data[][][], boolean trans) {
    this.data = new double[data.length * data[0].length * data[0][0].length];

    // Swaps the first two dimensions, so [2][3][k] becomes [3][2][k]. The innermost arrays are
    // shared, not copied.
    if(trans) {
      double cdata[][][] = new double[data[0].length][data.length][data[0][0].length];
      for(int i=0; i<data.length; i++)
        for(int j=0; j<data[i].length; j++)
          cdata[j][i] = data[i][j];
      data = cdata;
    }

    int index = 0;
    for(int i=0; i<data.length; i++)
      for(int j=0; j<data[i].length; j++)
        for(int k=0; k<data[i][j].length; k++)
          this.data[index++] = data[i][j][k];

    oneLength = data.length;
    twoLength = data[0].length;
    threeLength = data[0][0].length;
  }

  public void setBarWidth(int barWidth) {
    this.barWidth = barWidth;
  }

  public void setBarHeight(int barHeight) {
    this.barHeight = barHeight;
  }

  public void setScaleFormat(DecimalFormat df) {
    this.scaleFormat = df;
  }

  public void setDfFormat(DecimalFormat df) {
    this.dfFormat = df;
  }

  public void setScaleSkipNum(int num) {
    this.scaleSkipNum = num;
  }

  public void setColor(String color[][]) {
    this.color = color;
  }

  public void setLabel(String label[]) {
    this.label = label;
  }

  /**
   * Gives every text the same type. The other overload takes its arguments in the order (text,
   * type).
   */
  public void addLegend(String legendType, String[] legend) {
    for(int i=0; i<legend.length; i++) {
      this.legend.add(legend[i]);
      this.legendType.add(legendType);
    }
  }

  public void addLegend(String legend, String legendType) {
    this.legend.add(legend);
    this.legendType.add(legendType);
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Joins the date folder URL and the svg file name set by setFileName.
   */
  public String getFileUrl() {
    return urlPath + "/" + fileName;
  }

  public void setImageFileName(String imageFileName) {
    this.imageFileName = imageFileName;
  }

  public String getImageUrl() {
    return urlPath + "/" + imageFileName;
  }

  public String createSVG() {
    return createSVG(0, 0);
  }

  /**
   * movex and movey shift the chart group from its centred position. Files are written only when a
   * file name was set beforehand.
   */
  public String createSVG(int movex, int movey) { 
    setChartData();
    calcuBasicValue();
    String markers = "";
    StringBuffer sb = new StringBuffer();

    // A grid set or loaded earlier stays in the field and is reused on later calls.
    if(grid != null) {
      sb.append(grid);
    } else {
      // Horizontal bars need vertical grid lines sized by the plot height. All other types use
      // horizontal lines sized by the plot width.
      if(chartType == BarChartX)
        setGrid("svg.gridy", String.valueOf(chartHeight));
      else
        setGrid("svg.gridx", String.valueOf(chartWidth));
      sb.append(grid);
    }

    // Integer division happens before the shift. With width 700, chartWidth 500 and movex -40, the
    // result is 100 - 40 = 60.
    double mx = ((width-chartWidth)/2) + movex;
    double my = ((height-chartHeight)/2) + movey;
    sb.append("<g id=\"chart\" transform=\"translate(").append(mx).append(",").append(my).append(")\">");

    switch(chartType) {
      case LineChart:
        if(grid != null)
          sb.append(drawXGrid());
        sb.append(drawAxis());
        sb.append(drawLine());
        if(label != null)
          sb.append(drawXLabel());
        // Only line charts fill the template's #markers# slot. Their polylines refer to these
        // marker ids.
        markers = getMark();
        break;
      case BarChartY:
        if(color == null) {
          // Stacked data gets the two-layer palette, which covers three series. Otherwise one
          // color row is used per category or series, repeating after eleven categories.
          if(threeLength > 1) this.color = defaultStackBarChartColor;
          else this.color = defaultBarChartColor;
        }
        if(grid != null)
          sb.append(drawXGrid());
        sb.append(drawAxis());
        sb.append(drawBarY());
        // Only vertical bar charts draw the average lines.
        sb.append(drawAvgLine());
        if(label != null)
          sb.append(drawXLabel());
        break;
      case BarChartX:
        if(color == null) {
          if(threeLength > 1) this.color = defaultStackBarChartColor;
          else this.color = defaultBarChartColor;
        }
        if(grid != null)
          sb.append(drawYGrid());
        sb.append(drawAxis());
        sb.append(drawBarX());
        if(label != null)
          sb.append(drawYLabel());
        break;
      case PieChart:
        // color[i][0] is read for each slice; the palette repeats after its last row.
        if(color == null)
          this.color = defaultBarChartColor;
        sb.append(drawPie());
        if(label != null)
          sb.append(drawXLabel());
        break;
    }
    
    // Drawn inside the chart group, so its position is relative to the plot.
    if(legend.size() > 0)
      sb.append(drawLegend());

    sb.append("</g>");

    // End - make svg source
    String src = "";
    // The template is expected to contain the #size#, #markers#, #source# and #script# slots that
    // are replaced below.
    String[] tempSrc = Sys.config.getStringArray("svg.default");
    for(int i=0; i<tempSrc.length; i++) {
      if(i>0) src += ",";
      src += tempSrc[i];
    }
    
    String script = "";
    tempSrc = Sys.config.getStringArray("svg.script");
    for(int i=0; i<tempSrc.length; i++) {
      if(i>0) script += ",";
      script += tempSrc[i];
    }
    
    src = src.replaceAll("#size#", "width=\"" + width + "\" height=\"" + height + "\"");
    src = src.replaceAll("#markers#", markers);
    // quoteReplacement keeps any $ or backslash in the generated markup literal instead of
    // treating it as a group reference. The marker markup built here contains neither character.
    src = src.replaceAll("#source#", Matcher.quoteReplacement(sb.toString()));
    // CDATA lets the script contain < and & without breaking the XML.
    src = src.replaceAll("#script#", Matcher.quoteReplacement("<![CDATA[" + script + "]]>"));

    // create the jpeg file
    if(imageFileName != null) createImage(src, imageFileName);
    // create the svg file
    if(fileName != null) createFile(src, fileName);

    return src;
  }

  /**
   * Grows both arrays by one, copying the old entries, so the index of avgData and avgStyle stays
   * aligned. A null style becomes a thin dashed black line.
   */
  public void addAvgData(double data, String style) {
    if(style == null) {
      style = "stroke-width:0.1;stroke:black;stroke-dasharray:2,2;";
    }

    if(avgData != null) {
      double tempAvgData[] = new double[avgData.length+1];
      String tempAvgStyle[] = new String[avgStyle.length+1];

      for(int i=0; i<avgData.length; i++) {
        tempAvgData[i] = avgData[i];
        tempAvgStyle[i] = avgStyle[i];
      }

      tempAvgData[avgData.length] = data;
      tempAvgStyle[avgStyle.length] = style;
      avgData = tempAvgData;
      avgStyle = tempAvgStyle;
    } else {
      avgData = new double[1];
      avgStyle = new String[1];
      avgData[0] = data;
      avgStyle[0] = style;
    }
  }

  public void addAvgData(double data) {
    addAvgData(data, null);
  }

  /*
   * Draws a single line from (x1, y1) to (x2, y2) and a point (px, py)
   * on axes ranging from sx..ex and sy..ey.
   */
  public String createAverLineChart(double sx, 
                                    double ex,
                                    double sy, 
                                    double ey,
                                    String xLabel, 
                                    String yLabel,
                                    double x1, 
                                    double y1,
                                    double x2, 
                                    double y2, 
                                    double px, 
                                    double py, 
                                    int size,
                                    double mx, 
                                    double my,
                                    String lineColor, 
                                    String pointColor,
                                    boolean xMove,
                                    boolean yMove) {

    // mx and my are used as given, not added to a centring offset.
    StringBuffer sb = new StringBuffer();
    sb.append("<g id=\"chart\" transform=\"translate(").append(mx).append(",").append(my).append(")\">");


    // When yMove is set, the axis runs from sy to ey and sy maps to the bottom. Otherwise the axis
    // starts at 0 for sy >= 0. For sy < 0, any rounding slack is split evenly above and below.
    // Example: sy=-30, ey=70 gives absMax 100, a step of 10, absMax 110 and tranValue 30+5=35.
    if(yMove) {
      absMax = ey - sy;
      setUnitGrid();
      unitHeight = chartHeight / absMax;
      tranValue = sy * -1;
    } else {
      absMax = (sy < 0) ? ey - sy : ey;
      double tempMax = absMax;
      setUnitGrid();
      unitHeight = chartHeight / absMax;

      if(sy < 0) {
        tranValue = Math.abs(sy) + ((absMax-tempMax) / 2);
      } else {
        tranValue = 0;
      }
    }

    // Measures from the bottom because SVG y grows downward.
    y1 = chartHeight - ((y1+tranValue)*unitHeight);
    y2 = chartHeight - ((y2+tranValue)*unitHeight);
    double _py = chartHeight - ((py+tranValue)*unitHeight);
    setGrid("svg.gridx", String.valueOf(chartWidth));
    sb.append(grid);

    double j = 0;
    // One tick, grid copy and label per step from the top. The top label is absMax - tranValue,
    // and each step lowers it by unitGrid.
    for(double i=0; i<=chartHeight; i+=(unitHeight*unitGrid)) {
      sb.append("<line x1=\"-5\" y1=\"").append(i).append("\" x2=\"0\" y2=\"").append(i).append("\" style=\"stroke-width:0.1;stroke:black;\"/>");
      sb.append("<use x=\"0\" y=\"").append(i).append("\" xlink:href=\"#gridx\"/>");
      sb.append("<text x=\"-7\" y=\"").append(i).append("\" text-anchor=\"end\" dy=\"5\">").append(Unicode.code(scaleFormat.format(absMax-tranValue-(unitGrid*j)))).append("</text>");
      j++;
    }

    // tranValue and absMax are reused for the x axis. This is why the y values above had to be
    // converted first.
    if(xMove) {
      absMax = ex - sx;
      setUnitGrid();
      unitWidth = chartWidth / absMax;
      tranValue = sx * -1;
    } else {
      absMax = (sx < 0) ? ex - sx : ex;
      double tempMax = absMax;
      setUnitGrid();
      unitWidth = chartWidth / absMax;

      if(sx < 0) {
        tranValue = Math.abs(sx) + ((absMax-tempMax) / 2);
      } else {
        tranValue = 0;
      }
    }

    x1 = (x1+tranValue) * unitWidth;
    x2 = (x2+tranValue) * unitWidth;
    double _px = (px+tranValue) * unitWidth;

    System.out.println("x1="+x1);

            j = 0;
    // X ticks run left to right. Each label is the step count times unitGrid minus the shift.
    for(double i=0; i<=chartWidth; i+=(unitWidth*unitGrid)) {
      System.out.println("i="+i);
      sb.append("<line x1=\"").append(i).append("\" y1=\"").append(chartHeight).append("\" x2=\"").append(i).append("\" y2=\"").append(chartHeight+5).append("\" style=\"stroke-width:0.1;stroke:black;\"/>");
      sb.append("<text x=\"").append(i).append("\" y=\"").append(chartHeight).append("\" text-anchor=\"middle\" dy=\"20\">").append(Unicode.code(scaleFormat.format((unitGrid*j)-tranValue))).append("</text>");
      j++;
    }
    // Uses the axis lines from the constructor or from the last createSVG, not the ranges computed
    // here.
    sb.append(drawAxis());

    sb.append("<line x1=\"").append(x1).append("\" y1=\"").append(y1).append("\" x2=\"").append(x2).append("\" y2=\"").append(y2).append("\" style=\"stroke-width:1;stroke:").append(lineColor).append(";\"/>");
    sb.append("<circle cx=\"").append(_px).append("\" cy=\"").append(_py).append("\" r=\"").append(size).append("\" style=\"fill:").append(pointColor).append(";\"/>");

    // The point label shows the raw coordinates, not the scaled pixel positions.
    sb.append("<text x=\"").append(_px).append("\" y=\"").append(_py).append("\" text-anchor=\"middle\" dy=\"20\">").append("(").append(scaleFormat.format(px)).append(", ").append(scaleFormat.format(py)).append(")</text>");

    // The x title sits at the right end below the axis. The y title sits above the top of the y
    // axis.
    sb.append("<text x=\"").append(chartWidth).append("\" y=\"").append(chartHeight+15).append("\" text-anchor=\"middle\" dy=\"20\">").append(Unicode.code(xLabel)).append("</text>");
    sb.append("<text x=\"").append(0).append("\" y=\"").append(-30).append("\" text-anchor=\"middle\" dy=\"20\">").append(Unicode.code(yLabel)).append("</text>");


    sb.append("</g>");

    // End - make svg source
    String src = "";
    String[] tempSrc = Sys.config.getStringArray("svg.default");
    for(int i=0; i<tempSrc.length; i++) {
      if(i>0) src += ",";
      src += tempSrc[i];
    }
    
    String script = "";
    tempSrc = Sys.config.getStringArray("svg.script");
    for(int i=0; i<tempSrc.length; i++) {
      if(i>0) script += ",";
      script += tempSrc[i];
    }
    
    src = src.replaceAll("#size#", "width=\"" + width + "\" height=\"" + height + "\"");
    src = src.replaceAll("#markers#", "");
    src = src.replaceAll("#source#", Matcher.quoteReplacement(sb.toString()));
    src = src.replaceAll("#script#", Matcher.quoteReplacement("<![CDATA[" + script + "]]>"));

    // create the jpeg file
    if(imageFileName != null) createImage(src, imageFileName);
    // create the svg file
    if(fileName != null) createFile(src, fileName);

    return src;
  }

  /**
   * Returns an HTML embed element for the saved svg file at the full chart size. It assumes
   * setFileName was called.
   */
  public String getEmbedDoc() {
    return "<embed src=" + getFileUrl()
                         + " width=\"" + width + "\" "
                         + "height=\"" + height + "\" "
                         + "type=\"image/svg+xml\" />";
  }

  /**
   * The first pass stacks values; a second pass finds the range, and then absMax is derived from
   * it.
   */
  private void setChartData() {
    // A reused instance starts from a fresh range, zero shift and axes.
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
    tranValue = 0;
    xAxis = new Line(-5, chartHeight, chartWidth, chartHeight);
    yAxis = new Line(0, 0, 0, chartHeight+5);
    chartData = new double[data.length];
    double plusValue = 0;
    double minusValue = 0;

    for(int i=0; i<data.length; i++) {
      // Stacking restarts at the first layer of each stack. The threeLength == 0 test avoids a
      // modulo by zero.
      if((threeLength == 0)||((i%threeLength) == 0)) {
        plusValue = 0;
        minusValue = 0;
      }

      // Positive and negative layers stack separately. Example with threeLength 3 and values 5,
      // -2, 3: the results are 5, -2 and 8.
      if(data[i] >= 0) {
        chartData[i] = data[i] + plusValue;
        plusValue += data[i];
      } else {
        chartData[i] = data[i] + minusValue;
        minusValue += data[i];
      }
    }

    for(int i=0; i<chartData.length; i++) {
      min = (min < chartData[i]) ? min : chartData[i];
      max = (max > chartData[i]) ? max : chartData[i];
    }

    for(int i=0; (avgData != null)&&(i<avgData.length); i++) {
      min = (min < avgData[i]) ? min : avgData[i];
      max = (max > avgData[i]) ? max : avgData[i];
    }

    // Empty data leaves the sentinels untouched, so the range falls back to 0..1.
    if(min == Double.MAX_VALUE) min = 0;
    if(max == -Double.MAX_VALUE) max = 1;

    // For all-negative data the span is |min|, for mixed data it is max - min, and otherwise it is
    // max. Example: min -20, max 60 gives 80.
    if(max < 0) absMax = Math.abs(min);
    else if((min<0) && (max>=0)) absMax = max - min;
    else absMax = max;
  }

  /**
   * Picks the smallest 1, 2 or 5 times 10^n step that is at least absMax/10. It then sets absMax
   * to the next multiple above it. Example: 100 gives a step of 10 and absMax 110. Steps up to 1
   * are fixed at 1 and leave absMax as it is.
   */
  private void setUnitGrid() {
    unitGrid = absMax / 10;
    
    if(unitGrid <= 1) {
      unitGrid = 1;
      return;
    }

    int[] repVal  =  {1, 2, 5};
    boolean breakFlag = false;

    // Candidate steps are 1, 2, 5, 10, 20, 50 and so on up to 500,000,000. A larger step is left
    // unrounded.
    for(int i=10; i<1000000000; i*=10) {
      for(int j=0; j<3; j++) {
        if(unitGrid <= repVal[j] * i / 10) {
          unitGrid = repVal[j] * i / 10;
          absMax = (absMax - (absMax % (repVal[j] * i / 10)))+(repVal[j] * i / 10);
          breakFlag = true;
          break;
        }
      }
      if(breakFlag) break;
    }
  }

  /**
   * Same rounding as setUnitGrid, but steps of 1 or less use 0.1, 0.2, 0.5 or 1. Example: absMax
   * 3.4 gives a step of 0.5 and absMax 3.5. All-zero data gives absMax 0, then 0.1, which prevents
   * dividing by zero below.
   */
  private void calcuBasicValue() {
    double tempMax = absMax;
    unitGrid = absMax / 10;

    if(unitGrid <= 1) {
      int[] repVal  =  {1, 2, 5};
      boolean breakFlag = false;

      for(double i=.01; i<=1; i*=10) {
        for(int j=0; j<3; j++) {
          if(unitGrid <= repVal[j] * i * 10) {
            unitGrid = repVal[j] * i * 10;
            absMax = (absMax - (absMax % (repVal[j] * i * 10)))+(repVal[j] * i * 10);
            breakFlag = true;
            break;
          }
        }
        if(breakFlag) break;
      }
      scaleFormat = new DecimalFormat("#,###.#");
    } else {
      int[] repVal  =  {1, 2, 5};
      boolean breakFlag = false;

      // Example: absMax 80 gives 8, which rounds to a step of 10 and absMax 90.
      for(int i=10; i<1000000000; i*=10) {
        for(int j=0; j<3; j++) {
          if(unitGrid <= repVal[j] * i / 10) {
            unitGrid = repVal[j] * i / 10;
            absMax = (absMax - (absMax % (repVal[j] * i / 10)))+(repVal[j] * i / 10);
            breakFlag = true;
            break;
          }
        }
        if(breakFlag) break;
      }
    }
    
    // if min value is -, unit value translation for draw out of the axis 
    if(chartType == LineChart || chartType == BarChartY) {
      // Lifts data so min lands half the rounding slack above the bottom. Example: min -20 with
      // absMax raised from 80 to 90 gives tranValue 20 + 5 = 25.
      if(min < 0) {
        tranValue = Math.abs(min) + ((absMax-tempMax) / 2);
        for(int i=0; i<chartData.length; i++) {
          chartData[i] += tranValue;
        }
      }
      
      // Averages are shifted even when tranValue is 0 because drawAvgLine reads only the shifted
      // array.
      if(avgData != null) {
        avgChartData = new double[avgData.length];
        
        for(int i=0; i<avgData.length; i++) {
          avgChartData[i] = avgData[i] + tranValue;
        }
      }
    }

    if(chartType == LineChart) {
      // Integer division, with one empty slot at each side. Example: 500 px and 4 points gives
      // 100, with points at x 100 to 400.
      unitWidth = chartWidth / (twoLength+1);
      unitHeight = chartHeight / absMax;

      if(min < 0) {
        // Moves the x axis up to where value 0 lands after the shift.
        xAxis.y1 = xAxis.y2 = chartHeight - (tranValue * unitHeight);
      }
    } else if(chartType == 2) {
      unitWidth = chartWidth / absMax;
      unitHeight = chartHeight / (twoLength+1);

      if(min < 0)
        yAxis.x1 = yAxis.x2 = chartHeight - (min * unitHeight);
    } else if(chartType == BarChartY) {
      // Integer division into equal category slots. Example: 500 px and 3 categories gives 166.
      unitWidth = chartWidth / oneLength;
      unitHeight = chartHeight / absMax;

      if(min < 0)
        xAxis.y1 = xAxis.y2 = chartHeight - (tranValue * unitHeight);
    } else if(chartType == BarChartX) {
      unitWidth = chartWidth / absMax;
      unitHeight = chartHeight / oneLength;

      if(min < 0)
        yAxis.x1 = yAxis.x2 = tranValue * unitWidth;
    } else if(chartType == PieChart) {
      // Labels are spread over the width as line chart points are.
      unitWidth = chartWidth / (oneLength+1);
    }
  }

  /**
   * Draws both axis lines from the current xAxis and yAxis, so it must run after calcuBasicValue
   * has moved them.
   */
  private String drawAxis() {
    StringBuffer sb = new StringBuffer();

    sb.append("<line x1=\"").append(xAxis.x1)
                            .append("\" y1=\"").append(xAxis.y1)
                            .append("\" x2=\"").append(xAxis.x2)
                            .append("\" y2=\"").append(xAxis.y2)
                            .append("\" style=\"stroke-width:0.1;stroke:black;\"/>");
    sb.append("<line x1=\"").append(yAxis.x1)
                            .append("\" y1=\"").append(yAxis.y1)
                            .append("\" x2=\"").append(yAxis.x2)
                            .append("\" y2=\"").append(yAxis.y2)
                            .append("\" style=\"stroke-width:0.1;stroke:black;\"/>");

    return sb.toString();
  }

  /**
   * One line per step from the top: a tick, a copy of the element with id gridx, and a label.
   * Example: absMax 90, tranValue 25 and step 10 give labels from 65 down to -25.
   */
  private String drawXGrid() {
    StringBuffer sb = new StringBuffer();

    double j = 0;
    for(double i=0; i<=chartHeight; i+=(unitHeight*unitGrid)) {
      sb.append("<line x1=\"-5\" y1=\"").append(i).append("\" x2=\"0\" y2=\"").append(i).append("\" style=\"stroke-width:0.1;stroke:black;\"/>");
      sb.append("<use x=\"0\" y=\"").append(i).append("\" xlink:href=\"#gridx\"/>");
      sb.append("<text x=\"-7\" y=\"").append(i).append("\" text-anchor=\"end\" dy=\"5\">").append(Unicode.code(scaleFormat.format(absMax-tranValue-(unitGrid*j)))).append("</text>");
      j++;
    }

    return sb.toString();
  }

  /**
   * Appends the grid markup and then places gridy copies, starting one step right of the axis.
   * Labels show unitGrid*(j+1) without any shift. Example: with scaleSkipNum 2, only the 2nd, 4th
   * and later lines get a tick and label.
   */
  private String drawYGrid() {
    StringBuffer sb = new StringBuffer();

    sb.append(grid);

    double j = 0;
    for(double i=(unitWidth*unitGrid); i<=chartWidth; i+=(unitWidth*unitGrid)) {
      sb.append("<use x=\"").append(i).append("\" y=\"0\" xlink:href=\"#gridy\"/>");
      if (((j+1) % scaleSkipNum) == 0) {
        sb.append("<line x1=\"").append(i).append("\" y1=\"").append(chartHeight).append("\" x2=\"").append(i).append("\" y2=\"").append(chartHeight+5).append("\" style=\"stroke-width:0.1;stroke:black;\"/>");
        sb.append("<text x=\"").append(i).append("\" y=\"").append(chartHeight).append("\" text-anchor=\"middle\" dy=\"20\">").append(Unicode.code(scaleFormat.format(unitGrid*(j+1)))).append("</text>");
      }
      j++;
    }

    return sb.toString();
  }

  private String drawXLabel() {
    StringBuffer sb = new StringBuffer();
    // Bar labels sit at the centre of each slot. Line and pie labels sit at the point positions
    // unitWidth*(i+1). Example: a 166 px slot puts bar labels at 83, 249 and 415.
    double s = ((chartType != BarChartY) && (chartType != BarChartX)) ? unitWidth : unitWidth/2;

    for(int i=0; i<label.length; i++)
      sb.append("<text x=\"").append(s+(i*unitWidth))
                             .append("\" y=\"").append(chartHeight)
                             .append("\" text-anchor=\"middle\" dy=\"20\">").append(Unicode.code(label[i]))
                             .append("</text>");

    return sb.toString();
  }

  /**
   * Centres each label on its horizontal bar slot and right-aligns it just left of the axis.
   */
  private String drawYLabel() {
    StringBuffer sb = new StringBuffer();

    for(int i=0; i<label.length; i++)
      sb.append("<text x=\"-7\" y=\"").append((unitHeight/2)+i*unitHeight)
                             .append("\" text-anchor=\"end\" dy=\"5\">").append(Unicode.code(label[i]))
                             .append("</text>");

    return sb.toString();
  }

  /**
   * Rotates left by one, so {0,1,...,9} becomes {1,...,9,0}.
   */
  private void markRotation() {
    int firstMark = mark[0];

    for(int i=1; i<mark.length; i++)
      mark[i-1] = mark[i];

    mark[mark.length-1] = firstMark;
  }

  private void initMark() {
    for(int i=0; i<mark.length; i++)
      mark[i] = i;
  }

  /**
   * Defines marker ids M1 to M100 in ten rounds of ten shapes, plus M0, rotating mark after each
   * round. Shape n of round r is coloured (n%10 + r)%10. This equals the stroke colour drawLine
   * gives line i = 10r + n - 1, so each line's markers match its own colour.
   */
  private String getMark() {
    initMark();
    StringBuffer sb = new StringBuffer();

    for(int j=0; j<100; j+=10) {
      sb.append("<marker id=\"M").append(j + 1).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><circle cx=\"2.5\" cy=\"2.5\" r=\"2.5\" style=\"fill:").append(markColor[mark[1]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 2).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><path d=\"M 0 5 L 5 5 L 2.5 0 z\" style=\"fill:").append(markColor[mark[2]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 3).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><rect x=\"0\" y=\"0\" width=\"5\" height=\"5\" style=\"fill:").append(markColor[mark[3]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 4).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"10\" markerHeight=\"10\" orient=\"0\"><path d=\"M 2.5 0 L 0 2.5 L 2.5 5 L 5 2.5 z\" style=\"fill:").append(markColor[mark[4]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 5).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><path d=\"M 0 0 L 5 5 M 5 0 L 0 5\" style=\"stroke-width:1.5;fill:none;stroke:").append(markColor[mark[5]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 6).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><path d=\"M 0 2.5 L 5 2.5 M 2.5 0 L 2.5 5\" style=\"stroke-width:2; fill:none; stroke:").append(markColor[mark[6]]).append(";\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 7).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><circle cx=\"2.5\" cy=\"2.5\" r=\"2.5\" style=\"fill:").append(markColor[mark[7]]).append(";\"/><circle cx=\"2.5\" cy=\"2.5\" r=\"1.25\" style=\"fill:#FFFFFF;\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 8).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"10\" markerHeight=\"10\" orient=\"0\"><path d=\"M 0 5 L 5 5 L 2.5 0 z\" style=\"fill:").append(markColor[mark[8]]).append(";\"/><path d=\"M 0 5 L 5 5 L 2.5 0 z\" style=\"fill:#FFFFFF;\" transform=\"translate(1.5,2) scale(0.4)\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 9).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"8\" markerHeight=\"8\" orient=\"0\"><rect x=\"0\" y=\"0\" width=\"5\" height=\"5\" style=\"fill:").append(markColor[mark[9]]).append(";\"/><rect x=\"0\" y=\"0\" width=\"5\" height=\"5\" style=\"fill:#FFFFFF;\" transform=\"translate(1.25,1.25) scale(0.5)\"/></marker>\n");
      sb.append("<marker id=\"M").append(j + 10).append("\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"10\" markerHeight=\"10\" orient=\"0\"><path d=\"M 2.5 0 L 0 2.5 L 2.5 5 L 5 2.5 z\" style=\"fill:").append(markColor[mark[0]]).append(";\"/><path d=\"M 2.5 0 L 0 2.5 L 2.5 5 L 5 2.5 z\" style=\"fill:#FFFFFF;\" transform=\"translate(1.25,1.25) scale(0.5)\"/></marker>\n");
      
      // M0 is defined in the last round because drawLine refers to it for every hundredth line,
      // where (i+1)%100 is 0.
      if(j == 90) {
        sb.append("<marker id=\"M0\" viewBox=\"0 0 5 5\" refX=\"2.5\" refY=\"2.5\" markerUnits=\"strokeWidth\" markerWidth=\"10\" markerHeight=\"10\" orient=\"auto\"><path d=\"M 2.5 0 L 0 2.5 L 2.5 5 L 5 2.5 z\" style=\"fill:").append(markColor[mark[0]]).append(";\"/><path d=\"M 2.5 0 L 0 2.5 L 2.5 5 L 5 2.5 z\" style=\"fill:#FFFFFF;\" transform=\"translate(1.25,1.25) scale(0.5)\"/></marker>\n");
      }

      markRotation();
    }
    return sb.toString();
  }

  /**
   * Draws one polyline per row, with its points evenly spaced. y comes from the stacked and
   * shifted chartData, while the tooltip lists the raw values joined by " / ". The tooltip calls
   * the script functions showTooltip and hideTooltip.
   */
  private String drawLine() {
    initMark();
    StringBuffer sb = new StringBuffer();
    StringBuffer dataTxt = new StringBuffer();

    for(int i=0; i<oneLength; i++) {
      sb.append("<polyline points=\"");
      for(int j=0; j<twoLength; j++) {
        if(j>0) {
          sb.append(" ");
          dataTxt.append(" / ");
        }
        sb.append(unitWidth*(j+1)).append(",").append(chartHeight-(chartData[(i*twoLength)+j]*unitHeight));
        dataTxt.append(dfFormat.format(data[(i*twoLength)+j]));
      }

      sb.append("\" fill=\"none\" stroke=\"").append(markColor[mark[(i+1)%10]]).append("\"")
        .append(" marker-start=\"url(#M").append((i+1)%100).append(")\"")
        .append(" marker-mid=\"url(#M").append((i+1)%100).append(")\"")
        .append(" marker-end=\"url(#M").append((i+1)%100).append(")\"")
        .append(" onmousemove=\"showTooltip(evt,'").append(dataTxt.toString()).append("',2)\"")
        .append(" onmouseout=\"hideTooltip(evt,1)\"")
        .append("/>");

      // Rotates after every tenth line, matching the rounds in getMark, and clears the tooltip
      // text for the next row.
      if((i%10) == 9) markRotation();
      dataTxt.delete(0, dataTxt.length());
    }

    return sb.toString();
  }

  /**
   * Each category slot holds twoLength side-by-side bars, and each bar stacks threeLength layers
   * at the same x.
   */
  private String drawBarY() {
    StringBuffer sb = new StringBuffer();
    int index = 0;

    for(int i=0; i<oneLength; i++) {
      double width;
      
      // Integer division when barWidth is given, for example 25/2 = 12.
      if(barWidth == 0) width = ((unitWidth / twoLength) - 10);
      else width = (barWidth / twoLength);
      // Centres the group of bars in slot i. Example: slot 166, two series, width 73 gives x = 166
      // - 83 - 73 = 10.
      double x = (unitWidth*(i+1)) - (unitWidth/2) - (width*twoLength/2);

      for(int j=0; j<twoLength; j++) {
        for(int k=0; k<threeLength; k++) {
          // A lone series colours each category from the next colour row, wrapping around.
          // Otherwise the colour row is the series and the column is the layer.
          String col = ((twoLength == 1)&&(threeLength == 1)) ? color[i % color.length][k] : color[j][k];
          // For a positive value, chartData is the top of the layer. For a negative value it is
          // the lower end, so the rectangle's top is that point raised by the bar height. Example:
          // tranValue 25 and value -20 make the top land on the moved x axis.
          double y = (data[index] > 0) ? chartHeight-(chartData[index]*unitHeight) : chartHeight-(chartData[index]*unitHeight)-Math.abs(data[index]*unitHeight);

          sb.append("<rect x=\"").append(x)
                                 .append("\" y=\"").append(y)
                                 .append("\" width=\"").append(width)
                                 .append("\" height=\"").append(Math.abs(data[index]*unitHeight))
                                 .append("\" fill=\"").append(col)
                                 .append("\" stroke=\"black\"")
                                 .append(" onmousemove=\"showTooltip(evt,'").append(dfFormat.format(data[index])).append("',2)\"")
                                 .append(" onmouseout=\"hideTooltip(evt,1)\"")
                                 .append("/>");
          index++;
        }
        x += width;
      }
    }

    return sb.toString();
  }

  /**
   * Same layout as drawBarX with the axes swapped. Categories stack down the height and values run
   * along the width.
   */
  private String drawBarX() {
    StringBuffer sb = new StringBuffer();
    int index = 0;

    for(int i=0; i<oneLength; i++) {
      double height;

      if(barHeight == 0) height = ((unitHeight / twoLength) - 10);
      else height = (barHeight / twoLength);

      // Keeps bars at least 2 px thick when slots are too small for the 10 px gap.
      if(height <= 0) height = 2;
      double y = (unitHeight*(i+1)) - (unitHeight/2) - (height*twoLength/2);

      for(int j=0; j<twoLength; j++) {
        for(int k=0; k<threeLength; k++) {
          String col = ((twoLength == 1)&&(threeLength == 1)) ? color[i % color.length][k] : color[j][k];
          // Takes the right end of the layer, so subtracting the bar width below always gives the
          // left edge, whether the value is positive or negative.
          double x = (data[index] > 0) ? chartData[index]*unitWidth : (chartData[index]*unitWidth)+Math.abs(data[index]*unitWidth);

          sb.append("<rect x=\"").append(x-Math.abs(data[index]*unitWidth))
                                 .append("\" y=\"").append(y)
                                 .append("\" width=\"").append(Math.abs(data[index]*unitWidth))
                                 .append("\" height=\"").append(height)
                                 .append("\" fill=\"").append(col)
                                 .append("\" stroke=\"black\"")
                                 .append(" onmousemove=\"showTooltip(evt,'").append(dfFormat.format(data[index])).append("',2)\"")
                                 .append(" onmouseout=\"hideTooltip(evt,1)\"")
                                 .append("/>");
          index++;
        }

        y += height;
      }
    }

    return sb.toString();
  }

  /**
   * Circle radius and centre come from the smaller of the plot sides. Slices start at the point
   * directly below the centre.
   */
  private String drawPie() {
    StringBuffer sb = new StringBuffer();
    String v = "";
    double cData = 0;
    double sum = 0;
    double cx,cy,r,sx,sy;
    if(chartWidth<chartHeight)
    {
       cx = chartWidth/2;
       cy = chartWidth-(chartWidth/2);
       r = (chartWidth/2);
       sx = cx;
       sy = chartWidth;
    }
    else
    {
       cx = chartHeight/2;
       cy = chartHeight-(chartHeight/2);
       r = (chartHeight/2);
       sx = cx;
       sy = chartHeight;
    }


    for(int i=0; i<oneLength; i++)
        sum  += data[i]; // total of all values

    if(oneLength > 1) {
        for(int i=0; i<oneLength; i++){
            cData += data[i]; // cumulative value up to the end of this slice

            // At angle 0 the end point lies straight below the centre. Growing angles move it to
            // the right side and then the top.
            double x = (cx + (r * Math.sin((cData/sum)*2*Math.PI)));
            double y = (cy + (r * Math.cos((cData/sum)*2*Math.PI)));

            // A slice holding the whole total is drawn as a full circle, because an SVG arc whose
            // end equals its start draws nothing.
            if((data[i] / sum) >= 1)
            {
              sb.append("<g><circle cx=\"").append(cx)
                                    .append("\" cy=\"").append(cy)
                                    .append("\" r=\"").append(r)
                                    .append("\" fill=\"").append(color[i % color.length][0])
                                    .append("\" stroke=\"black").append("\"/></g>");
            }
            else
            {
              // The three flags are x-axis rotation, large-arc and sweep. Sweep 0 traces the arc
              // in the same direction the angle moves on screen.
              if((data[i] / sum) >= 0.5)
                  v =" 1 1 0 "; // large arc for slices of 180 degrees or more
              else
                  v =" 0 0 0 "; // small arc for slices under 180 degrees

              sb.append("<g><path d=\"M ").append(cx).append(",").append(cy)
                                      .append(" L ").append(sx).append(",").append(sy)
                                      .append(" A ").append(r).append(" ").append(r).append(v).append(x).append(",").append(y)
                                      .append(" Z\"")
                                      .append(" fill=\"").append(color[i % color.length][0])
                                      .append("\" stroke=\"black").append("\"/></g>");
              // The next slice starts where this one ended.
              sx= x;
              sy =  y;
            }
        }
    } else {
      // A single value fills the whole circle with the first colour.
      sb.append("<g><circle cx=\"").append(cx)
                            .append("\" cy=\"").append(cy)
                            .append("\" r=\"").append(r)
                            .append("\" fill=\"").append(color[0][0])
                            .append("\" stroke=\"black").append("\"/></g>");
    }
    return sb.toString();
  }

  /**
   * Draws each average as a horizontal line across the x axis span, at its shifted height. It
   * depends on calcuBasicValue having filled avgChartData.
   */
  private String drawAvgLine() {
    StringBuffer sb = new StringBuffer();

    for(int i=0; (avgData != null)&&(i<avgData.length); i++) {
      double y = chartHeight-(avgChartData[i]*unitHeight);

      sb.append("<line x1=\"").append(xAxis.x1)
                              .append("\" y1=\"").append(y)
                              .append("\" x2=\"").append(xAxis.x2)
                              .append("\" y2=\"").append(y)
                              .append("\"");

      if(avgStyle[i] != null)
        sb.append(" style=\"").append(avgStyle[i]).append("\"");

      sb.append("/>");
    }

    return sb.toString();
  }

  /**
   * Nested svg placed 10 px right of the plot, with one entry every 16 px. Rect entries take
   * colour row i by legend index, so the colour rows must cover the rect legends.
   */
  private String drawLegend() {
    StringBuffer sb = new StringBuffer();

    sb.append("<svg id=\"legend\" x=\"").append(chartWidth+10)
                                        .append("\" y=\"0\" ")
                                        .append("width=\"").append(width-chartWidth).append("\" ")
                                        .append("height=\"").append(chartHeight)
                                        .append("\">");
    for(int i=0; i<legend.size(); i++) {
      if(RectLegend.equals(legendType.get(i))) {
        sb.append("<rect x=\"").append("10")
                                .append("\" y=\"").append(i*16)
                                .append("\" width=\"10\" height=\"10\" fill=\"").append(color[i][0])
                                .append("\"/>");
        sb.append("<text x=\"").append("10")
                                .append("\" y=\"").append(i*16)
                                .append("\" dx=\"10\" dy=\"10\" font-family=\"Dotum\">").append(Unicode.code((String)legend.get(i)))
                                .append("</text>");
      } else {
        sb.append("<text x=\"").append("10")
                                .append("\" y=\"").append(i*16)
                                .append("\" dx=\"0\" dy=\"10\" font-family=\"Dotum\">").append(Unicode.code((String)legend.get(i)))
                                .append("</text>");
      }
    }
    sb.append("</svg>");

    return sb.toString();
  }

  /**
   * Writes the markup into the date folder. PrintWriter on a bare stream uses the platform default
   * charset. Errors are printed and not thrown, so createSVG still returns the markup.
   */
  private void createFile(String svgSource, String outFileName) {
    FileOutputStream fops = null;
    PrintWriter output = null;
    
	try {
    	fops = new FileOutputStream(path + System.getProperty("file.separator") + outFileName);
      output = new PrintWriter(fops);
      output.print(svgSource);
      output.close();
      fops.flush();
      fops.close();
    } catch(Exception e) {
      System.out.println(e.getMessage());
    } finally {
      if(output != null)
        output.close();
      if(fops != null) {
        try {
          fops.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Renders the markup with Batik to a JPEG at maximum quality and at the full chart width and
   * height. Each failure is reported through Sys.err with this object's string form, and the
   * caller gets no error.
   */
  private void createImage(String svgSource, String outFileName) {
    OutputStream ostream  = null;

    try {
      Reader svgReader = new StringReader(svgSource);
      TranscoderInput input = new TranscoderInput(svgReader);
      ostream = new FileOutputStream(path + System.getProperty("file.separator") + outFileName);
      TranscoderOutput output = new TranscoderOutput(ostream);
      Transcoder t = new JPEGTranscoder();
      t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0F));
      t.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(width));
      t.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT, new Float(height));
      t.transcode(input, output);
      ostream.flush();
      ostream.close();
    } catch (FileNotFoundException fe) {
      Sys.err.print(this+":"+fe.getMessage());
    } catch (TranscoderException te) {
      Sys.err.print(this+":"+te.getMessage());
    } catch (IOException ie) {
      Sys.err.print(this+":"+ie.getMessage());
    } catch (Exception e) {
      Sys.err.print(this+":"+e.getMessage());
    } finally {
      if(ostream != null) {
        try {
          ostream.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Mutable axis endpoints. calcuBasicValue moves them in place when data goes negative.
   */
  private class Line {
    double x1;
    double y1;
    double x2;
    double y2;

    Line(double x1, double y1, double x2, double y2) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }
  }
  
  /**
   * Pie chart with four slices, shifted 40 px left and 10 px up. No file names are set, so it only
   * prints the markup, though the constructor still creates the date folder.
   */
  public static void main(String[] args) {
    SVGUtil svg = new SVGUtil(SVGUtil.PieChart, 700, 350, 500, 250);
    double data[] = { 0.8, 0.8, 0.6, 98 };
    svg.setData(data);
    System.out.println(svg.createSVG(-40,-10));
  }
}
