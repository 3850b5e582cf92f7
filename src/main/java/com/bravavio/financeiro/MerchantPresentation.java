/*
 * Turns raw transaction descriptions into display data (a name, a brand key and an emoji) and
 * groups spending entries by that name. `from` normalizes the text and matches a fixed, ordered
 * list of brand patterns against the form folded by `PurchaseEngine.fold`. It special-cases
 * unitemized invoices and tax lines, and otherwise falls back to `clean` and the category icon.
 * `groups` calls `from` for each entry and sums the amounts per folded name. `kind` and `bought`
 * read only the entry's detail text.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regras de apresentação de lançamentos: reconhece a origem de uma cobrança e agrupa as compras.
 */
public final class MerchantPresentation {
  /**
   * Brazilian Portuguese locale, used for every case conversion in `clean`.
   */
  private static final Locale PT = new Locale("pt", "BR");

  public static final class Info {
    public final String name;
    public final String brand;
    public final String emoji;

    Info(String name, String brand, String emoji) {
      this.name = name;
      this.brand = brand;
      this.emoji = emoji;
    }
  }

  /**
   * Reconhece marcas conhecidas na descrição. Quando nenhuma é reconhecida, usa a descrição limpa e
   * o ícone da categoria.
   */
  public static Info from(String raw, String category) {
    // A null description becomes empty. Non-breaking spaces, control characters and runs of
    // whitespace collapse to single spaces.
    String value = (raw == null ? "" : raw).replace('\u00a0', ' ').replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    String f = PurchaseEngine.fold(value);
    // For an invoice without a breakdown, the name comes from the text after the first "·". For
    // example, "… · mercado" gives "Fatura · Mercado", and a description with no "·" gives "Fatura
    // sem categoria".
    if (f.startsWith("fatura sem detalhamento")) {
      int mid = value.indexOf('·');
      return new Info(
          "Fatura" + (mid < 0 ? " sem categoria" : " · " + clean(value.substring(mid + 1))), "", "💳");
    }
    String brand = "", name = "", emoji = "";
    // Only the first matching pattern sets the brand, so the order of these checks matters.
    if (has(f, "\\b(?:openai|chatgpt)\\b")) {
      brand = "chatgpt";
      name = "ChatGPT";
      emoji = "🤖";
    } else if (has(f, "\\bspotify\\b")) {
      brand = "spotify";
      name = "Spotify";
      emoji = "🎵";
    } else if (has(f, "\\byoutube(?:\\b|sao|premium)")) {
      name = f.contains("premium") ? "YouTube Premium" : "YouTube";
      brand = "youtube";
      emoji = "▶";
    } else if (has(f, "\\bgoogle\\s+one\\b")) {
      brand = "googleone";
      name = "Google One";
      emoji = "☁";
    } else if (has(f, "\\btotal\\s*pass(?:\\b|particip)")) {
      brand = "totalpass";
      name = "TotalPass";
      emoji = "🏋";
    } else if (has(f, "^(?:tim|pagamento de boleto tim)(?:\\b|\\s)")) {
      brand = "tim";
      name = "TIM";
      emoji = "📱";
    } else if (has(f, "\\buber(?:\\b|rides)")) {
      brand = "uber";
      name = "Uber";
      emoji = "🚗";
    } else if (has(f, "\\bifood\\b")) {
      brand = "ifood";
      name = "iFood";
      emoji = "🍽";
    } else if (has(f, "\\b99\\s*(?:app|ride)")) {
      brand = "99";
      name = "99";
      emoji = "🚗";
    } else if (has(f, "\\bmercado\\s*livre\\b")) {
      brand = "mercadolivre";
      name = "Mercado Livre";
      emoji = "🛍";
    }
    // The tax check runs after brand detection. A tax line mentioning a brand is named "IOF · "
    // plus the brand name, gets an empty brand key and the receipt icon.
    if (has(f, "^(?:iof|imposto sobre operac)\\b")) {
      return new Info("IOF" + (name.isEmpty() ? "" : " · " + name), "", "🧾");
    }
    if (name.isEmpty()) name = clean(value);
    return new Info(name, brand, emoji.isEmpty() ? categoryIcon(category) : emoji);
  }

  /**
   * The pattern is compiled again on every call.
   */
  private static boolean has(String value, String regex) {
    return Pattern.compile(regex).matcher(value).find();
  }

  /**
   * Remove prefixos e sufixos operacionais da descrição e aplica capitalização de nomes em
   * português. Siglas curtas, como IOF, permanecem em maiúsculas.
   */
  private static String clean(String raw) {
    // Strips the payment prefixes and a short "xx*" processor prefix, and splits camel case
    // ("LojaCentral" becomes "Loja Central"). It also drops a trailing city and country suffix.
    String value =
        raw.replaceFirst(
                "(?iu)^(?:pagamento de boleto|pagamento boleto|compra no cart[aã]o|compra [àa] vista|compra d[eé]bito|pgconta)\\s*[:·*\\-]?\\s*",
                "")
            .replaceFirst("(?iu)^(?:mp|dl)\\s*\\*\\s*", "")
            .replaceAll("(?<=\\p{Ll})(?=\\p{Lu})", " ")
            .replaceFirst("(?iu)\\s+(?:s[aã]o\\s*paulo|campinas|osasco|san\\s*francisco)\\s*(?:bra|usa)$", "")
            .trim();
    // Up to three trailing company-type suffixes are removed: "Padaria Sol Ltda ME" loses " ME",
    // then " Ltda", leaving "Padaria Sol".
    for (int i = 0; i < 3; i++) {
      value =
          value
              .replaceFirst("(?iu)[ ,·-]+(?:ltda\\.?|limitada|eireli|s\\.?\\s*/?\\s*a\\.?|me|epp)\\s*$", "")
              .trim();
    }
    // The fallback used when stripping leaves nothing.
    if (value.isEmpty()) return "Lançamento";
    StringBuilder out = new StringBuilder();
    for (String word : value.split("\\s+")) {
      if (out.length() > 0) out.append(' ');
      String lower = word.toLowerCase(PT);
      // Connectors are lowercased unless they are the first word, so "padaria DO sol" becomes
      // "Padaria do Sol".
      if (out.length() > 0 && Arrays.asList("de", "da", "do", "das", "dos", "e").contains(lower)) {
        out.append(lower);
      } else if (word.length() <= 3 && word.equals(word.toUpperCase(PT))) {
        out.append(word);
      } else {
        // `offsetByCodePoints` keeps the first code point whole, even when it is a surrogate pair.
        int cut = word.offsetByCodePoints(0, 1);
        out.append(word.substring(0, cut).toUpperCase(PT)).append(word.substring(cut).toLowerCase(PT));
      }
    }
    return out.toString();
  }

  /**
   * An unknown or null category gets the receipt icon.
   */
  public static String categoryIcon(String category) {
    if ("Alimentação".equals(category)) return "🍽";
    if ("Transporte".equals(category)) return "🚗";
    if ("Assinaturas".equals(category)) return "🔁";
    if ("Moradia".equals(category)) return "🏠";
    if ("Saúde".equals(category)) return "💚";
    if ("Educação".equals(category)) return "📚";
    if ("Lazer".equals(category)) return "🎟";
    if ("Compras".equals(category)) return "🛍";
    if ("Casa e serviços".equals(category)) return "🛠";
    return "🧾";
  }

  /** Lançamentos agrupados pelo nome apresentado. */
  public static final class Group {
    public final Info info;
    public final List<Spending.Entry> entries = new ArrayList<>();
    public long amount;

    Group(Info info) {
      this.info = info;
    }
  }

  public static List<Group> groups(Spending.Category category) {
    // The insertion order follows the first occurrence, and each group keeps the `Info` of its
    // first entry. Names that fold to the same key are merged.
    Map<String, Group> map = new LinkedHashMap<>();
    for (Spending.Entry entry : category.entries) {
      Info info = from(entry.name, entry.category);
      String key = PurchaseEngine.fold(info.name);
      Group group = map.get(key);
      if (group == null) {
        group = new Group(info);
        map.put(key, group);
      }
      group.entries.add(entry);
      group.amount += entry.amount;
    }
    List<Group> groups = new ArrayList<>(map.values());
    // Groups are sorted by total amount, descending; ties are broken by display name, ascending.
    groups.sort(
        (a, b) -> {
          int byAmount = Long.compare(b.amount, a.amount);
          return byAmount == 0 ? a.info.name.compareTo(b.info.name) : byAmount;
        });
    return groups;
  }

  /**
   * The first matching prefix decides. For example, "Parcela 2/10 · Loja" returns "Parcela 2/10",
   * and any unmatched detail counts as "À vista".
   */
  public static String kind(Spending.Entry entry) {
    if (entry.detail.startsWith("Assinatura prevista")) return "Prevista";
    if (entry.detail.startsWith("Parcela ")) {
      int i = entry.detail.indexOf('·');
      return i < 0 ? entry.detail : entry.detail.substring(0, i).trim();
    }
    if (entry.detail.startsWith("Compra no cartão") || entry.detail.startsWith("Extrato categorizado")) {
      return "Cartão";
    }
    if (entry.detail.startsWith("Conta paga")) return "Paga";
    if (entry.detail.startsWith("Conta cadastrada")) return "A pagar";
    if (entry.detail.startsWith("Parte da fatura")) return "Fatura";
    return "À vista";
  }

  /** Data da compra indicada no fim do detalhe; senão, a data do lançamento. */
  public static LocalDate bought(Spending.Entry entry) {
    // A yyyy-MM-dd date counts only when it ends the detail, either as the whole text or after " ·
    // ". A well-formed but impossible date fails to parse and falls back to the entry's date.
    Matcher given = Pattern.compile("(?:^| · )(\\d{4}-\\d{2}-\\d{2})$").matcher(entry.detail);
    if (given.find()) {
      try {
        return LocalDate.parse(given.group(1));
      } catch (Exception ignored) {
        // Data inválida: usa a data do lançamento.
      }
    }
    return entry.date;
  }
}
