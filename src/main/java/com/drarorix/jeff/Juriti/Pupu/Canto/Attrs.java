package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Attribute sets read by the app's views, in the order of their indices.
 */
final class Attrs {
    static final class Styleable {
        // 0 flags (1 width, 2 height), 1 height ratio, 2 parent view id, 3 width ratio
        static final int[] AspectRatioImageView = {
            R.attr.ariv_dimension, R.attr.ariv_heightRatio, R.attr.ariv_parentId, R.attr.ariv_widthRatio
        };
    }
}
