package loadAnnotations;

/** The image, layer, classification and colour of the annotations last loaded from the core. */
public class AnnotationObject {

    public static String image;
    public static int layerID;
    public static String classification;
    public static String color;
}
