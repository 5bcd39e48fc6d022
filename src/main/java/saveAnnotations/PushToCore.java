/*
 * Replaces the annotations stored in the Core for the current image and layer with the annotations
 * open in QuPath. saveAnno first clears the Core layer, then makes two passes over one snapshot of
 * the QuPath annotations. The first pass pushes back annotations whose text contains "/", under
 * the title before the slash, and records the highest "Annotation N" number among those titles.
 * The second pass pushes every other annotation under a new "Annotation N" title numbered after
 * that maximum. Each pass converts the ROI to WKT and multiplies every coordinate by
 * DataStorage.scaleDifPercent(), which scaledWkt does as well. The static fields carry the last
 * parsed id, title and geometry between steps and between calls.
 */
package saveAnnotations;

import gui.view.DataStorage;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import loadAnnotations.AnnotationObject;

import network.Core;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.util.AffineTransformation;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;

public class PushToCore {

    /**
     * Set from the "id" text of a pushed-back annotation. When that text does not parse, the value
     * from an earlier annotation or an earlier call stays.
     */
    public static Integer id=1;
    /**
     * WKT sent with each add call. It is reset to scaledWkt at the start of every annotation, so a
     * shape no branch matches still sends its own scaled geometry.
     */
    public static String geometry;
    /**
     * Title of the annotation being pushed back, taken from before the "/". After a call it holds
     * the last such title.
     */
    public static String annoTitleStudio;

    /**
     * Returns true when the last annotation's toString is non-empty and false when there are no
     * annotations. An exception from the Core calls, or a parse failure, ends the method after any
     * pushes already made.
     */
    public static boolean saveAnno() {
        //clear annotations
            try {
                // Runs before QuPath is read, so if the clear fails nothing is added. It clears
                // the same image and layer that the first pass pushes to.
                Core.clear_annotations(AnnotationObject.image, AnnotationObject.layerID, DataStorage.reInvokeSessionID());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        boolean saved = false;
        QuPathGUI qupath = QuPathGUI.getInstance();
        ImageData<BufferedImage> imageData = qupath.getImageData();
        PathObjectHierarchy hierarchy = imageData.getHierarchy();
        Collection<PathObject> annotations = hierarchy.getAnnotationObjects();
        // Both passes index this one array, so numbering in the second pass depends on the first
        // pass having finished.
        PathObject[] ptArray = annotations.toArray(new PathObject[annotations.size()]);

        List<Integer> list = new LinkedList<>();
        // The highest "Annotation N" number pushed back under its own title. New QuPath
        // annotations are numbered after it.
        Integer quNumber = 0;
        // annotations whose name contains "/" were loaded from the core and are pushed back under their title
        for (int i = 0; i < ptArray.length; i++) {
            // Only the last annotation's value of saved is returned, because each iteration
            // overwrites it.
            String arrayToString = ptArray[i].toString();
            if (arrayToString.length() == 0) {
                saved = false;
            } else {
                saved = true;
            }
            if (arrayToString.contains("/")) {
                int slash = arrayToString.indexOf('/');
                // A slash at index 0 fails this test. Because its text still contains "/", the
                // second pass also skips it, so such an annotation is pushed by neither pass.
                if (slash > 0) {
                    annoTitleStudio = arrayToString.substring(0, slash).trim();

                    int idPos = arrayToString.indexOf("id");
                    int paren = arrayToString.indexOf('(');
                    // Substring needs paren >= idPos + 3. For example, with "id" at index 20 and
                    // '(' at 26, the characters at 23 to 25 are trimmed and parsed. The start
                    // skips "id" and one following character.
                    if (idPos >= 0 && paren > idPos + 2) {
                        String idStr = arrayToString.substring(idPos + 3, paren).trim();
                        try {
                            id = Integer.parseInt(idStr);
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // The ROI's own shape, for types that none of the branches below reads.
                    geometry = scaledWkt(ptArray[i]);
                    // The type checks are separate ifs, not else-ifs. If the ROI text matches more
                    // than one, the later branch's geometry replaces the earlier one.
                    if (ptArray[i].getROI().toString().contains("Line")) {

                        String lineNumbers = ptArray[i].getROI().getAllPoints().toString();
                        lineNumbers = lineNumbers.replaceAll("Point:", "");
                        // The +2 skips the bracket and the character after it. Only the text up to
                        // the first "]" is used.
                        String lnWithoutHooks = lineNumbers.substring(lineNumbers.indexOf("[") + 2, lineNumbers.indexOf("]"));

                        String shape = "LINESTRING";
                        String[] noComa = lnWithoutHooks.split(",");
                        // Only the first four values are read; any further values are ignored.
                        // With factor 2, "10, 20, 30, 40" gives LINESTRING(20.0 40.0,60.0 80.0).
                        Double x1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double y1 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double x2 = Double.parseDouble(noComa[2].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double y2 = Double.parseDouble(noComa[3].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        geometry = shape +  "(" + x1 + " " + y1 + "," + x2 + " " + y2 + ")";
                    }
                    if (ptArray[i].getROI().toString().contains("Points")) {

                        // The start index is the first space, so that space is kept and removed
                        // later by the whitespace strip. The end is the last "]".
                        String pointNumbers = ptArray[i].getROI().getAllPoints().toString().substring(ptArray[i].getROI().getAllPoints().toString().indexOf(" "), ptArray[i].getROI().getAllPoints().toString().lastIndexOf("]"));

                        String shape = "POINT";
                        // A single point is sent as POINT from the first two values; several as a
                        // MULTIPOINT.
                        String[] noComa = pointNumbers.split(",");
                        // x1 and y1 are parsed before the count is checked, so even a multi-point
                        // ROI needs its first two pieces to be numeric.
                        Double x1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double y1 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        geometry = noComa.length > 2 ? scaledWkt(ptArray[i]) : shape +  "(" + x1 + " " + y1 + ")";
                    }
                    if (ptArray[i].getROI().toString().contains("Rectangle")) {

                        String shape = "POLYGON";
                        String rectNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "");
                        String rectWithoutHooks = rectNumbers.substring(rectNumbers.indexOf("[") + 2, rectNumbers.indexOf("]"));
                        String[] noComa = rectWithoutHooks.split(",");
                        // Reads values 0, 1, 3, 4 and 5, which are x0, y0, y1, x2 and y2, and
                        // ignores x1. With factor 1 and values 0,0,10,0,10,5 the result is
                        // POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,10.0 0.0,0.0 0.0)).
                        Double x1_1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double x1_2 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double x2_2 = Double.parseDouble(noComa[3].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                        Double x3_1 = Double.parseDouble(noComa[4].replaceAll("\\s+", ""))*DataStorage.scaleDifPercent();
                        Double x3_2 = Double.parseDouble(noComa[5].replaceAll("\\s+", ""))*DataStorage.scaleDifPercent();

                        geometry = shape +  "((" + x1_1 + " " + x1_2 + "," + x1_1 + " " + x3_2 + "," + x3_1 + " " + x3_2 + "," + x3_1 + " " + x2_2 + "," + x1_1 + " " + x1_2 + "))";
                    }
                    if (ptArray[i].getROI().toString().contains("Polygon") || ptArray[i].getROI().toString().contains("Polyline") || ptArray[i].getROI().toString().contains("Ellipse")) {

                        // In this pass Ellipse falls into the POLYGON case and uses its listed
                        // points.
                        String shape = ptArray[i].getROI().toString().contains("Polyline") ? "LINESTRING" : "POLYGON";
                        // All whitespace is removed here, so the substring below skips only the
                        // "[" (+1), unlike the +2 in the Line and Rectangle branches.
                        String polyNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "").replaceAll("\\s+", "");


                        String rectWithoutHooks = polyNumbers.substring(polyNumbers.indexOf("[") + 1, polyNumbers.indexOf("]"));
                        String[] noComma = rectWithoutHooks.split(",");
                        // A piece that is not a number throws NumberFormatException, which nothing
                        // here catches.
                        double[] noCommaD = Arrays.stream(noComma).mapToDouble(Double::parseDouble).toArray();
                        StringBuilder stringBuilder = new StringBuilder();
                        // Even indices are x and are followed by a space; odd indices are y and
                        // are followed by a comma. After the last y, a polygon repeats the first
                        // vertex (already scaled) and closes the ring; a polyline stays open. With
                        // factor 1, [1,2,3,4,5,6] gives POLYGON((1.0 2.0,3.0 4.0,5.0 6.0,1.0 2.0)).
                        for (int j = 0; j < noCommaD.length; j++) {
                            if (j % 2 == 0) {
                                noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                                stringBuilder.append(noCommaD[j] + " ");
                            }
                            if (j % 2 != 0) {
                                noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                                if (j == noCommaD.length - 1) {
                                    stringBuilder.append(noCommaD[j] + (shape.equals("POLYGON") ? "," + noCommaD[0] + " " + noCommaD[1] + "))" : ")"));
                                } else {
                                    stringBuilder.append(noCommaD[j] + ",");
                                }
                            }
                        }
                        String finalString = stringBuilder.toString();
                        geometry = (shape.equals("POLYGON") ? "POLYGON((" : "LINESTRING(") + finalString;
                    }
                    
                    try {
                        // Uses the classification and color held in AnnotationObject, together
                        // with the title taken before the slash.
                        Core.add_Annotations(DataStorage.reInvokeSessionID(), AnnotationObject.image, AnnotationObject.classification, AnnotationObject.layerID, annoTitleStudio, geometry, AnnotationObject.color);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // "Annotation" is 10 characters, so +11 also skips the space. "Annotation 7"
                    // parses to 7. A title without such a number is pushed but not counted.
                    try {
                        Integer titleNumber = Integer.parseInt(annoTitleStudio.substring(annoTitleStudio.indexOf("Annotation") + 11));
                        list.add(titleNumber);
                    } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
                    }
                    // The maximum is recomputed after each pushed-back annotation, so the second
                    // pass starts numbering from the highest title, not the last.
                    quNumber = list.isEmpty() ? 0 : Collections.max(list);
                }
            }
        }
        //create annotation from qupath
        for (int i = 0; i < ptArray.length; i++) {
            String arrayToString = ptArray[i].toString();
            // Text without "/" marks an annotation created in QuPath, which is the complement of
            // the first pass's test.
            if (!arrayToString.contains("/")) {
                // The incremented value is used in the name. When "Annotation 3" is the highest
                // pushed back, the first new one is "Annotation 4"; with none, it is "Annotation 1".
                quNumber++;
                // Fallback for ROI types no branch below matches.
                geometry = scaledWkt(ptArray[i]);
                if (ptArray[i].getROI().toString().contains("Line")) {
                    String lineNumbers = ptArray[i].getROI().getAllPoints().toString();
                    lineNumbers = lineNumbers.replaceAll("Point:", "");
                    String lnWithoutHooks = lineNumbers.substring(lineNumbers.indexOf("[") + 2, lineNumbers.indexOf("]"));
                    String shape = "LINESTRING";
                    String[] noComa = lnWithoutHooks.split(",");
                    Double x1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double y1 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double x2 = Double.parseDouble(noComa[2].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double y2 = Double.parseDouble(noComa[3].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();

                    geometry =  shape +  "(" + x1 + " " + y1 + "," + x2 + " " + y2 + ")";
                }
                if (ptArray[i].getROI().toString().contains("Points")) {
                    String pointNumbers = ptArray[i].getROI().getAllPoints().toString().substring(ptArray[i].getROI().getAllPoints().toString().indexOf(" "), ptArray[i].getROI().getAllPoints().toString().lastIndexOf("]"));
                    String shape = "POINT";
                    String[] noComa = pointNumbers.split(",");
                    Double x1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double y1 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    geometry = noComa.length > 2 ? scaledWkt(ptArray[i]) : shape +  "(" + x1 + " " + y1 + ")";
                }
                if (ptArray[i].getROI().toString().contains("Rectangle")) {
                    String shape = "POLYGON";
                    String rectNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "");
                    String rectWithoutHooks = rectNumbers.substring(rectNumbers.indexOf("[") + 2, rectNumbers.indexOf("]"));
                    String[] noComa = rectWithoutHooks.split(",");
                    Double x1_1 = Double.parseDouble(noComa[0].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double x1_2 = Double.parseDouble(noComa[1].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double x2_2 = Double.parseDouble(noComa[3].replaceAll("\\s+",""))*DataStorage.scaleDifPercent();
                    Double x3_1 = Double.parseDouble(noComa[4].replaceAll("\\s+", ""))*DataStorage.scaleDifPercent();
                    Double x3_2 = Double.parseDouble(noComa[5].replaceAll("\\s+", ""))*DataStorage.scaleDifPercent();
                    geometry =  shape +  "((" + x1_1 + " " + x1_2 + "," + x1_1 + " " + x3_2 + "," + x3_1 + " " + x3_2 + "," + x3_1 + " " + x2_2 + "," + x1_1 + " " + x1_2 + "))";
                }
                // Ellipse is left out here and handled below from its geometry, not from
                // getAllPoints.
                if (ptArray[i].getROI().toString().contains("Polygon") || ptArray[i].getROI().toString().contains("Polyline")) {
                    String shape = ptArray[i].getROI().toString().contains("Polyline") ? "LINESTRING" : "POLYGON";
                    String polyNumbers = ptArray[i].getROI().getAllPoints().toString().replaceAll("Point:", "").replaceAll("\\s+", "");
                    String rectWithoutHooks = polyNumbers.substring(polyNumbers.indexOf("[") + 1, polyNumbers.indexOf("]"));
                    String[] noComa = rectWithoutHooks.split(",");
                    double[] noCommaD = Arrays.stream(noComa).mapToDouble(Double::parseDouble).toArray();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < noCommaD.length; j++) {
                        if (j % 2 == 0) {
                            noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                            stringBuilder.append(noCommaD[j] + " ");
                        }
                        if (j % 2 != 0) {
                            noCommaD[j] = noCommaD[j] * DataStorage.scaleDifPercent();
                            if (j == noCommaD.length - 1) {
                                stringBuilder.append(noCommaD[j] + (shape.equals("POLYGON") ? "," + noCommaD[0] + " " + noCommaD[1] + "))" : ")"));
                            } else {
                                stringBuilder.append(noCommaD[j] + ",");
                            }
                        }
                    }
                    String finalString = stringBuilder.toString();
                    geometry = (shape.equals("POLYGON") ? "POLYGON((" : "LINESTRING(") + finalString;
                }
                if (ptArray[i].getROI().toString().contains("Ellipse")) {
                    String shape = "POLYGON";
                    Geometry geo = ptArray[i].getROI().getGeometry();
                    // Parses the geometry's WKT text. After "POLYGON" is removed, the text between
                    // "((" and "))" is the ring's coordinate list.
                    String polyNumbers = geo.toString().replaceAll("POLYGON","");
                    String rectWithoutHooks = polyNumbers.substring(polyNumbers.indexOf("((") + 2, polyNumbers.indexOf("))"));
                    // The leading space gives the first pair the same form as the pieces after
                    // each ", " separator. Each piece then reads " x y", which the first-space and
                    // last-space indices below rely on.
                    String wSpace =" "+rectWithoutHooks;
                    String[] noComa = wSpace.split(",");
                    double XDouble =0.00;
                    double YDouble = 0.00;
                    List<Double> listxy = new ArrayList<>();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i1 = 0; i1 < noComa.length; i1++) {

                            // x lies between the first and last space. y starts at the last space,
                            // and Double.parseDouble ignores that leading space.
                            String xWithC = noComa[i1].substring(noComa[i1].indexOf(" ")+1, noComa[i1].lastIndexOf(" "));
                            String yWithC = noComa[i1].substring(noComa[i1].lastIndexOf(" "));
                            if(xWithC.contains(".")){
                                XDouble = Double.parseDouble(xWithC);
                                listxy.add(XDouble);
                            }
                            if(!xWithC.contains(".")){
                                // Appending ".00" to an integer string does not change the parsed
                                // value.
                                xWithC = xWithC+".00";
                                XDouble = Double.parseDouble(xWithC);
                                listxy.add(XDouble);
                            }
                        if(yWithC.contains(".")){
                            YDouble = Double.parseDouble(yWithC);
                            listxy.add(YDouble);
                        }
                        if(!yWithC.contains(".")){
                            yWithC = yWithC+".00";
                            YDouble = Double.parseDouble(yWithC);
                            listxy.add(YDouble);
                        }
                    }

                    // Values alternate x, y as in the polygon branch. No first vertex is appended
                    // before "))" because a JTS polygon ring already ends with its first point.
                    Double[] xyArray = listxy.toArray(new Double[0]);
                    for (int j = 0; j < xyArray.length; j++) {
                        if (j % 2 == 0) {
                            xyArray[j] = xyArray[j] * DataStorage.scaleDifPercent();
                            stringBuilder.append(xyArray[j] + " ");
                        }
                        if (j % 2 != 0) {
                            xyArray[j] = xyArray[j] * DataStorage.scaleDifPercent();
                            if (j == xyArray.length - 1) {
                                stringBuilder.append(xyArray[j] + "))");
                            } else {
                                stringBuilder.append(xyArray[j] + ",");

                            }
                        }
                    }
                    geometry = "POLYGON((" + stringBuilder;
                }
                String annotationQupath = null;
                // The new annotation goes to the loaded image and layer only when a nonzero layer
                // and a color are set. Otherwise it goes to DataStorage.pathForQ on layer 1 in
                // opaque black.
                if (AnnotationObject.layerID != 0 && AnnotationObject.color!=null) {
                    annotationQupath = "Annotation " + quNumber;
                    try {
                        Core.add_Annotations(DataStorage.reInvokeSessionID(), AnnotationObject.image, "Annotation Qupath", AnnotationObject.layerID, annotationQupath, geometry,AnnotationObject.color);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    annotationQupath = "Annotation " + quNumber;
                    try {
                        // The class "Annotation Qupath" and the title "Annotation " + quNumber are
                        // the same in both targets; only the image, layer and color differ.
                        Core.add_Annotations(DataStorage.reInvokeSessionID(), DataStorage.pathForQ, "Annotation Qupath", 1, annotationQupath, geometry, "rgba(0, 0, 0, 1)");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    // Reflects only the first pass's string checks, not whether any add call was made.
    return saved;
    }

    /** The annotation's JTS geometry as WKT, each coordinate multiplied by the scale factor. */
    private static String scaledWkt(PathObject annotation) {
        double scale = DataStorage.scaleDifPercent();
        // Scaling is about the origin, so with factor 0.5 the point (10, 4) becomes (5, 2). toText
        // renders the scaled geometry as WKT.
        return AffineTransformation.scaleInstance(scale, scale).transform(annotation.getROI().getGeometry()).toText();
    }
}
