package color

enum class Swatch { Neutral1, Neutral2, Accent1, Accent2, Accent3 }
