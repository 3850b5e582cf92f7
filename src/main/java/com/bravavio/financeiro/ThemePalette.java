package com.bravavio.financeiro;

/** Core de TEMA: fonte única de paleta escura + remapeamento de cores hard-codadas. */
public final class ThemePalette {
    /** Cores de gráfico que já funcionam no escuro e passam sem alteração. */
    public static final int[] DARK_CHART = {0xFFB6FF3B, 0xFF67CAFF, 0xFFFFBC7A, 0xFFBA98FF, 0xFFFF8EAA,
            0xFF4DF0BF, 0xFFEFFC76, 0xFF8EA8FF, 0xFFEE9DE6, 0xFF68D884};

    public final boolean dark;
    public final int ink, muted, line, soft, accent, bg, surface, onPrimary;
    public final int danger, warning, dangerSurface, warningSurface;

    public ThemePalette(boolean dark) {
        this.dark = dark;
        ink = dark ? 0xFFF1F7EC : 0xFF14251F;
        muted = dark ? 0xFFA8B49F : 0xFF69776E;
        line = dark ? 0xFF2D3A2B : 0xFFE1E8D9;
        soft = dark ? 0xFF192B13 : 0xFFEAF3DE;
        accent = dark ? 0xFFB6FF3B : 0xFF20392B;
        bg = dark ? 0xFF080C09 : 0xFFFAFBF8;
        surface = dark ? 0xFF161D18 : 0xFFFFFFFF;
        onPrimary = dark ? 0xFF091003 : 0xFFFFFFFF;
        danger = dark ? 0xFFFF9C8B : 0xFFA34835;
        warning = dark ? 0xFFFFCF7A : 0xFF996622;
        dangerSurface = dark ? 0xFF301E1B : 0xFFFDEDEA;
        warningSurface = dark ? 0xFF302714 : 0xFFFFF0DC;
    }

    /** Ajusta uma cor de TEXTO/ÍCONE ao tema. No claro devolve a cor intacta. No escuro,
     *  tons fixos conhecidos viram tinta, tinta secundária, perigo ou atenção, e os
     *  demais verdes passam a usar o acento. */
    public int foreground(int color) {
        // In the light theme every color passes untouched. Colors already in the dark palette also
        // return as-is, so a second pass changes nothing.
        if (!dark
                || color == onPrimary
                || color == ink
                || color == muted
                || color == accent
                || color == line
                || color == danger
                || color == warning) return color;

        for (int chart : DARK_CHART) {
            if (color == chart) return color;
        }

        // Alpha is masked off, so a fixed tone matches at any opacity. The result carries the
        // palette's own opaque alpha, not the caller's.
        switch (color & 0xFFFFFF) {
            case 0x14251F:
            case 0x17251F:
            case 0x000000:
            case 0xFFFFFF:
                return ink;
            case 0x69776E:
            case 0x6F7D72:
            case 0x808080:
            case 0x879180:
                return muted;
            case 0xA34835:
            case 0xA94332:
            case 0xB74B3D:
                return danger;
            case 0x996622:
            case 0xB78341:
                return warning;
        }

        // Any other green keeps the caller's alpha and takes the accent's RGB. For example,
        // 0x8020392B becomes 0x80B6FF3B.
        return green(color) ? (color & 0xFF000000 | accent & 0xFFFFFF) : color;
    }

    /** Converte as poucas superfícies explícitas em Java para a hierarquia escura,
     *  preservando a cor quando ela representa um estado semântico. */
    public int background(int color) {
        // Only fully opaque colors are remapped, so translucent overlays pass through. The
        // unsigned shift keeps the alpha in the 0..255 range.
        if (!dark || color >>> 24 != 255 || color == accent
                || color == bg || color == surface || color == soft || color == line
                || color == dangerSurface || color == warningSurface) return color;

        int rgb = color & 0xFFFFFF;
        int red = rgb >> 16 & 0xFF;
        int green = rgb >> 8 & 0xFF;
        int blue = rgb & 0xFF;
        if (rgb == 0xFFFFFF) return surface;
        if (rgb == 0xFAFBF8 || rgb == 0xF8FAF5) return bg;
        if (rgb == 0xE1E8D9 || rgb == 0xF0F2ED || rgb == 0xECD9D0
                || rgb == 0xD2E2C2 || rgb == 0xE3EBDA || rgb == 0xD9E2D1) return line;
        if (rgb == 0xF0F4E9 || rgb == 0xF0F5E9 || rgb == 0xF4F7EE) return soft;
        // Examples: 0xFDEDEA has green - blue = 237 - 234 = 3, so it becomes dangerSurface. 0xFFF0DC
        // has 240 - 220 = 20, so it becomes warningSurface.
        if (red > 235 && green > 190 && green < 245 && red > green + 8 && red > blue) {
            // Fundos claros quentes viram superfície de perigo ou de atenção.
            return green - blue < 15 ? dangerSurface : warningSurface;
        }
        if (green(color) && red > 175 && green > 190) return soft;
        if (rgb == 0x20392B || rgb == 0x50793B) return accent;
        // Near-white neutrals become surface. This check runs after the warm and green cases so
        // those keep their tint.
        if (red > 225 && green > 225 && blue > 225) return surface;
        return color;
    }

    /** Tintas Paint (bordas, marcadores, preenchimentos) no tema escuro; verdes não
     *  opacos passam a usar o acento. */
    public int paint(int color) {
        // Already converted values, including the two dark tones produced below, return unchanged
        // so repeated calls are stable.
        if (!dark || color == bg || color == surface || color == soft || color == line
                || color == dangerSurface || color == warningSurface
                || color == 0xFF162719 || color == 0xFF527E20) return color;

        if (color >>> 24 == 255) {
            int rgb = color & 0xFFFFFF;
            if (rgb == 0xF8F7ED) return 0xFF162719;
            if (rgb == 0xBCE8B5) return 0xFF527E20;
            if (rgb == 0xEFF6E2) return soft;
            if (rgb == 0xE0EDCE) return soft;
            if (rgb == 0xE4EFD6) return soft;
            if (rgb == 0xE9F2DD) return soft;
            if (rgb == 0xC6D9BB) return soft;
            if (rgb == 0xD0DCC0) return soft;

            int converted = background(color);
            // The surface mapping is tried first. A color is treated as text only when that
            // mapping leaves it alone.
            return converted != color ? converted : foreground(color);
        }

        return green(color) ? (color & 0xFF000000 | accent & 0xFFFFFF) : color;
    }

    static boolean green(int color) {
        // The green channel must beat both other channels and exceed red by more than 5. For
        // example, 0x20392B qualifies because 0x39 - 0x20 = 25. Alpha bits are ignored.
        int red = color >> 16 & 0xFF, green = color >> 8 & 0xFF, blue = color & 0xFF;
        return green > red && green > blue && green - red > 5;
    }
}
