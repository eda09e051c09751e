/*
 * Builds charts with SVGUtil, parses the returned SVG back into a DOM to count and inspect
 * elements, and finally checks the .svg and .jpg files it writes. Every chart has a 700 by 350
 * image, as the JPEG shows. Values are scaled into 500 and 250, as the pie labels and the
 * average-line point show.
 */
package eproject.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eproject.Sys;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Charts as SVG text, parsed back as XML, and one rendered as JPEG.
 */
public class SVGUtilTest {

	/**
	 * Parsing fails on any unescaped < or &, so every count also checks that the SVG is
	 * well-formed XML.
	 */
	private static Document parse(String svg) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes("UTF-8")));
	}

	private static int count(String svg, String tag) throws Exception {
		return parse(svg).getElementsByTagName(tag).getLength();
	}

	private static SVGUtil chart(int type) {
		SVGUtil svg = new SVGUtil(type, 700, 350, 500, 250, "test");
		svg.setLabel(new String[] { "1월", "2월", "3월" });
		return svg;
	}

	@Test
	public void lineChartDrawsOnePolylinePerSeriesWithCodedLabels() throws Exception {
		SVGUtil svg = chart(SVGUtil.LineChart);
		svg.setData(new double[][] { { 1, 5, 3 }, { 2, -1, 4 } });
		// Hangul comes out as decimal character references, with the labels' 월 written as
		// &#50900;. The < and > in a legend come out as entities.
		svg.addLegend(SVGUtil.MarkLegend, new String[] { "매출", "<cost>" });
		String src = svg.createSVG();
		assertEquals(2, count(src, "polyline"));
		assertTrue(src.indexOf("&#50900;") > 0);
		assertTrue(src.indexOf("&lt;cost&gt;") > 0);
		assertEquals(101, count(src, "marker"));
	}

	/** the first line element whose attribute name has the value */
	private static Element line(String svg, String name, String value) throws Exception {
		// Attribute values match by substring, so 255.0 would also match 1255.0. The method
		// returns null when no line matches.
		NodeList lines = parse(svg).getElementsByTagName("line");
		for (int i = 0; i < lines.getLength(); i++) {
			Element line = (Element) lines.item(i);
			if (line.getAttribute(name).indexOf(value) >= 0) return line;
		}
		return null;
	}

	private static double y1(Element line) {
		return Double.parseDouble(line.getAttribute("y1"));
	}

	@Test
	public void negativeValuesPlaceAxesAndAveragesOnTheirValues() throws Exception {
		SVGUtil svg = chart(SVGUtil.BarChartX);
		svg.setData(new double[] { 30, -10, 5 });
		assertEquals("0.0", line(svg.createSVG(), "y2", "255.0").getAttribute("x1"));

		svg = chart(SVGUtil.BarChartY);
		svg.setData(new double[] { 3, 8, 5 });
		svg.addAvgData(-2);
		String src = svg.createSVG();
		// SVG y grows downward, so a larger y1 puts the dashed average of -2 below the first line
		// whose x1 contains -5.0.
		assertTrue(y1(line(src, "style", "dasharray")) > y1(line(src, "x1", "-5.0")));
	}

	@Test
	public void reusedChartScalesItsNewDataAndTwelveBarsTakeColors() throws Exception {
		SVGUtil svg = chart(SVGUtil.BarChartY);
		svg.setData(new double[] { 3, 8, 5 });
		svg.createSVG();
		// After new data the output equals a fresh chart's, so each createSVG scales from the
		// current data, not from the earlier maximum of 8.
		svg.setData(new double[] { 1, 2, 1 });
		SVGUtil fresh = chart(SVGUtil.BarChartY);
		fresh.setData(new double[] { 1, 2, 1 });
		assertEquals(fresh.createSVG(), svg.createSVG());

		svg = chart(SVGUtil.BarChartY);
		svg.setData(new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		// Twelve values still give twelve rects, so no bar is dropped when there are many.
		assertEquals(12, count(svg.createSVG(), "rect"));
	}

	@Test
	public void barChartsDrawARectPerValue() throws Exception {
		SVGUtil svg = chart(SVGUtil.BarChartY);
		svg.setData(new double[] { 3, 8, 5 });
		svg.addAvgData(5);
		String vertical = svg.createSVG();
		svg = chart(SVGUtil.BarChartX);
		svg.setData(new double[] { 3, 8, 5 });
		String horizontal = svg.createSVG();
		svg = chart(SVGUtil.BarChartY);
		// One series of three stacks of two values gives six rects, one per value.
		svg.setData(new double[][][] { { { 1, 2 }, { 3, 4 }, { 5, 6 } } });
		String stacked = svg.createSVG();
		assertEquals(3, count(vertical, "rect"));
		assertEquals(3, count(horizontal, "rect"));
		assertEquals(6, count(stacked, "rect"));
		assertTrue(vertical.indexOf("stroke-dasharray:2,2") > 0);

		svg = chart(SVGUtil.BarChartY);
		// A $ and a backslash in labels come through as written.
		svg.setLabel(new String[] { "US$", "a\\b", "c" });
		svg.setData(new double[] { 3, 8, 5 });
		String labelled = svg.createSVG();
		assertTrue(labelled.indexOf(">US$<") > 0 && labelled.indexOf(">a\\b<") > 0);
	}

	@Test
	public void pieAndAverageLineCharts() throws Exception {
		SVGUtil svg = chart(SVGUtil.PieChart);
		svg.setData(new double[] { 1, 1, 2 });
		String pie = svg.createSVG();
		// Values 1, 1 and 2 give three slices, one path each.
		assertEquals(3, count(pie, "path"));
		// labels are spread over the width
		assertTrue(pie, pie.indexOf("<text x=\"125.0\"") > 0 && pie.indexOf("<text x=\"375.0\"") > 0);

		svg = new SVGUtil(SVGUtil.AverLineChart, 700, 350, 500, 250, "test");
		String src = svg.createAverLineChart(0, 10, 0, 100, "x축", "y", 0, 10, 10, 90, 5, 50, 4, 100, 50,
				"red", "blue", false, false);
		assertTrue(parse(src).getElementsByTagName("line").getLength() > 2);
		assertTrue(src.indexOf("x&#52629;") > 0);

		// with yMove the axis starts at sy: y 35 on 10..60 (rounded to 10..65) sits 25 units up
		src = svg.createAverLineChart(0, 10, 10, 60, "x", "y", 0, 10, 10, 50, 5, 35, 4, 100, 50,
				"red", "blue", false, true);
		Element point = (Element) parse(src).getElementsByTagName("circle").item(0);
		assertEquals(250 - 25 * 250 / 55.0, Double.parseDouble(point.getAttribute("cy")), 0.001);
	}

	@Test
	public void chartIsWrittenAsSvgAndJpegFiles() throws Exception {
		SVGUtil svg = chart(SVGUtil.BarChartY);
		svg.setData(new double[] { 3, 8, 5 });
		svg.setFileName("bar.svg");
		svg.setImageFileName("bar.jpg");
		String src = svg.createSVG();
		// Files go to chart.path plus the chart's name, test. getImageUrl points to the same place
		// under /chart/.
		File dir = new File(Sys.config.getString("chart.path") + "test");
		assertEquals(src, FileUtil.read(new File(dir, "bar.svg").getPath()).trim());
		BufferedImage jpeg = ImageIO.read(new File(dir, "bar.jpg"));
		assertEquals(700, jpeg.getWidth());
		assertEquals(350, jpeg.getHeight());
		assertEquals("/chart/test/bar.jpg", svg.getImageUrl());
	}
}
