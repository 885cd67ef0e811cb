package com.welsato.suivipp

data class StrokeData(
    val points: List<PointData>,
    val color: Int,
    val width: Float,
    val isEraser: Boolean = false,
    val isHighlighter: Boolean = false
) {
    // --- PROPRIÉTÉS D'OPTIMISATION (Mets en cache) ---
    @Transient
    private var _cachedPaint: android.graphics.Paint? = null

    /**
     * Transient keeps the cached Paint and Path out of serialization; both are rebuilt lazily from
     * the fields on first access.
     */
    @Transient
    private var _cachedPath: android.graphics.Path? = null

    /**
     * Built once per instance and then reused; copy() gives a new instance whose caches start
     * empty.
     */
    val cachedPaint: android.graphics.Paint
        get() {
            if (_cachedPaint == null) {
                _cachedPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    style = android.graphics.Paint.Style.STROKE

                    // Le Surligneur a des coins carrés (SQUARE) et le Stylo des coins ronds (ROUND)
                    strokeCap = if (isHighlighter) android.graphics.Paint.Cap.SQUARE
                    else android.graphics.Paint.Cap.ROUND

                    // Les angles des surligneurs sont droits (MITER), ceux du stylo sont doux (ROUND)
                    strokeJoin = if (isHighlighter) android.graphics.Paint.Join.MITER
                    else android.graphics.Paint.Join.ROUND

                    // --- LES 3 MODES DE TRACÉ ---
                    if (isEraser) {
                        // 1. LA GOMME (Efface le long du trait)
                        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR)
                        // A width of zero or less falls back to a per-mode default: eraser 35,
                        // highlighter 24, pen 2.
                        strokeWidth = if (width > 0) width else 35f
                        color = android.graphics.Color.TRANSPARENT

                    } else if (isHighlighter) {
                        // 2. LE SURLIGNEUR (Fluo + Transparent + Large)
                        // On s'assure que la couleur a de la transparence pour laisser le texte en dessous apparaître
                        val baseColor = this@StrokeData.color
                        // For the highlighter, black also counts as unset and becomes red at alpha
                        // 80 of 255, so the text underneath stays visible.
                        color = if (baseColor == 0 || baseColor == android.graphics.Color.TRANSPARENT || baseColor == android.graphics.Color.BLACK) {
                            android.graphics.Color.argb(80, 255, 0, 0) // Fluo par défaut
                        } else {
                            baseColor
                        }
                        strokeWidth = if (width > 0) width else 24f
                        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER)

                    } else {
                        // 3. LE STYLO NORMAL (Opaque + Trait fin)
                        val baseColor = this@StrokeData.color
                        // Unlike the highlighter, the pen keeps black; only a zero color is
                        // replaced.
                        color = if (baseColor == 0 || baseColor == android.graphics.Color.TRANSPARENT) {
                            android.graphics.Color.parseColor("#1565C0") // Bleu si pas de couleur définie
                        } else {
                            baseColor
                        }
                        strokeWidth = if (width > 0) width else 2f
                    }
                }
            }
            return _cachedPaint!!
        }

    val cachedPath: android.graphics.Path
        get() {
            if (_cachedPath == null) {
                _cachedPath = android.graphics.Path()
                if (points.isNotEmpty()) {
                    _cachedPath!!.moveTo(points[0].x, points[0].y)
                    var lastX = points[0].x
                    var lastY = points[0].y
                    for (i in 1 until points.size) {
                        val point = points[i]
                        // Each curve ends at the midpoint between points, using the real point as
                        // its control. For example, (0,0),(10,0),(10,10) gives quadTo((0,0),(5,0))
                        // and quadTo((10,0),(10,5)).
                        val midX = (point.x + lastX) / 2f
                        val midY = (point.y + lastY) / 2f
                        _cachedPath!!.quadTo(lastX, lastY, midX, midY)
                        lastX = point.x
                        lastY = point.y
                    }
                    // The curves stop at midpoints, so this line reaches the last real point. A
                    // single point yields a zero-length path, which the cap draws as a dot.
                    _cachedPath!!.lineTo(lastX, lastY)
                }
            }
            return _cachedPath!!
        }

    /**
     * Returns the shared cached Paint, so changing it affects every later draw of this stroke.
     */
    fun toPaint(): android.graphics.Paint {
        return cachedPaint
    }

    fun toPath(): android.graphics.Path {
        return cachedPath
    }
}
