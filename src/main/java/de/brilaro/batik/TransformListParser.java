package de.brilaro.batik;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the value of an SVG transform attribute, e.g. "translate(10,20) rotate(45 5 5)", and reports each
 * transformation to the {@link TransformListHandler}.
 */
public class TransformListParser {
    private static final Pattern TRANSFORM = Pattern.compile("\\s*,?\\s*(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    private TransformListHandler handler;

    public void setTransformListHandler(TransformListHandler handler) {
        this.handler = handler;
    }

    public void parse(String value) throws ParseException {
        handler.startTransformList();
        Matcher m = TRANSFORM.matcher(value);
        int pos = 0;
        while (pos < value.length() && m.find(pos) && m.start() == pos) {
            float[] a = numbers(m.group(2));
            String op = m.group(1);
            switch (op) {
                case "matrix":
                    check(op, a, 6, 6);
                    handler.matrix(a[0], a[1], a[2], a[3], a[4], a[5]);
                    break;
                case "translate":
                    check(op, a, 1, 2);
                    if (a.length == 1) handler.translate(a[0]); else handler.translate(a[0], a[1]);
                    break;
                case "scale":
                    check(op, a, 1, 2);
                    if (a.length == 1) handler.scale(a[0]); else handler.scale(a[0], a[1]);
                    break;
                case "rotate":
                    if (a.length == 1) {
                        handler.rotate(a[0]);
                    } else {
                        check(op, a, 3, 3);
                        handler.rotate(a[0], a[1], a[2]);
                    }
                    break;
                case "skewX":
                    check(op, a, 1, 1);
                    handler.skewX(a[0]);
                    break;
                default:
                    check(op, a, 1, 1);
                    handler.skewY(a[0]);
            }
            pos = m.end();
        }
        if (!value.substring(pos).trim().isEmpty()) {
            throw new ParseException("unexpected transform '" + value.substring(pos).trim() + "'");
        }
        handler.endTransformList();
    }

    private static void check(String op, float[] a, int min, int max) {
        if (a.length < min || a.length > max) {
            throw new ParseException(op + ": wrong number of arguments (" + a.length + ")");
        }
    }

    private static float[] numbers(String args) {
        List<Float> list = new ArrayList<>();
        Matcher m = NUMBER.matcher(args);
        while (m.find()) {
            list.add(Float.parseFloat(m.group()));
        }
        float[] r = new float[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }
}
