/*
 * Turns one free-text Portuguese question about a purchase into a draft of purchase input: amount,
 * installment count, rate, date and payment source. read normalizes the text, then rejects
 * out-of-scope or ambiguous questions by throwing IllegalArgumentException with a message for the
 * user. Otherwise it fills a copy of the previous draft, or a fresh one when asked for a new
 * simulation. The fields are taken in a fixed order: rate, installments, cash or card, date,
 * amount, payment. Each recognized piece is cut out of a working string, so later patterns cannot
 * reuse its digits. The result carries a notice that either lists what is still missing or
 * confirms the purchase.
 */
package com.bravavio.financeiro;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SimulationQuestion {
    /**
     * Accepts grouped Brazilian numbers such as 1.234,56 or plain ones such as 200, 19,90 or 12.5,
     * with at most two decimals.
     */
    private static final String NUMBER = "(?:\\d{1,3}(?:\\.\\d{3})+(?:,\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)";
    /**
     * Written without accents because normalize strips them; index i stands for month i + 1.
     */
    private static final String[] MONTHS = {"janeiro", "fevereiro", "marco", "abril", "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};

    public static final class Draft {
        public PurchaseSimulation.Input input = new PurchaseSimulation.Input();
        public String monthHint = "";
        public String notice = "";

        /**
         * The notice is not copied, so every read starts without the previous message.
         */
        public Draft copy() {
            Draft copy = new Draft();
            copy.input = input.copy();
            copy.monthHint = monthHint;
            return copy;
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M} drops, so
     * "Cartão" becomes "cartao".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
    static Matcher match(String pattern, String value) { return Pattern.compile(pattern).matcher(value); }
    /**
     * With a comma, dots are thousands separators: "1.234,56" becomes "1234.56". A dot-grouped
     * value such as "1.500" becomes "1500". "12.5" is left unchanged as a dot decimal.
     */
    static long money(String text) {
        String number = text.replace(" ", "");
        if (number.contains(",")) number = number.replace(".", "").replace(',', '.');
        else if (number.matches("\\d{1,3}(?:\\.\\d{3})+")) number = number.replace(".", "");
        return Engine.cents(number);
    }
    /**
     * A space replaces the match so neighbouring words stay apart and word boundaries keep
     * working.
     */
    static String remove(String value, Matcher found) {
        return value.substring(0, found.start()) + " " + value.substring(found.end());
    }

    public static Draft read(String raw, Draft previous, JSONObject data, LocalDate today) {
        if (raw == null || raw.trim().isEmpty() || raw.length() > 500) {
            throw new IllegalArgumentException("Escreva uma compra com valor, data e parcelas.");
        }
        String text = normalize(raw);
        // previous is used unless the text asks for a new simulation, so it must not be null in
        // that case.
        Draft out = text.matches(".*(?:nova simulacao|outra compra).*") ? new Draft() : previous.copy();
        PurchaseSimulation.Input input = out.input;
        if (text.matches(".*(?:meu salario|salario fosse|salario de|ganhasse|recebesse|aumentar (?:a )?renda|vender|investir|emprestimo).*")) {
            throw new IllegalArgumentException("Aqui eu simulo compras. Para mudar sua renda ou compromissos, use Meus dados e simule novamente.");
        }
        if (text.matches(".*(?:%|juros|taxas?)\\s*(?:ao mes|a\\.m\\.|mensais|compostos).*")) {
            throw new IllegalArgumentException("Para juros, informe o valor final da compra ou a taxa total da operação.");
        }
        if (text.matches(".*(?:duas compras|2 compras|tres compras|3 compras).*")) {
            throw new IllegalArgumentException("Vamos simular uma compra por vez. Informe o total de uma delas.");
        }

        // What is left of the text after each recognized part has been cut out
        String rest = text;
        // The rate goes through money, so "2,5%" uses the same scale as amounts; the percentage is
        // removed so its digits are not read again as a count or value.
        Matcher rate = match("(" + NUMBER + ")\\s*%", text);
        if (rate.find()) {
            input.rate = money(rate.group(1));
            rest = remove(text, rate);
            if (match("\\d+\\s*%", rest).find())
                throw new IllegalArgumentException("Informe uma única taxa total para esta compra.");
        } else if (text.contains("sem juros") || text.contains("sem taxa")) {
            input.rate = 0;
        } else if (text.contains("juros") || text.contains("taxa")) {
            throw new IllegalArgumentException("Qual é a taxa total? Escreva, por exemplo, taxa de 5% ou sem juros.");
        }

        // Matches a per-installment value such as "10x de r$ 50", giving count 10 and amount 50 ×
        // 10. multiplyExact throws ArithmeticException on overflow, and (?!\d) stops a partial
        // number from matching.
        Matcher each = match("\\b(\\d{1,3})\\s*(?:x\\s*(?:de\\s*)?|(?:vez(?:es)?|parcelas?(?:\\s+mensais)?)\\s+de\\s+)(?:r\\$\\s*)?(" + NUMBER + ")(?!\\d)", rest);
        boolean hasEach = each.find();
        if (hasEach) {
            input.count = Integer.parseInt(each.group(1));
            input.amount = Math.multiplyExact(money(each.group(2)), input.count);
            rest = remove(rest, each);
        }
        // Matches a bare count such as "6 parcelas", searched after the per-installment text was
        // removed, so a second count there is a conflict.
        Matcher count = match("\\b(\\d{1,3})\\s*(?:x|vez(?:es)?|parcelas?)\\b", rest);
        boolean hasCount = count.find();
        if (hasCount) {
            if (hasEach) throw new IllegalArgumentException("Encontrei mais de um parcelamento. Use uma compra por pergunta.");
            input.count = Integer.parseInt(count.group(1));
            rest = remove(rest, count);
            if (match("\\d+\\s*(?:x|vez(?:es)?|parcelas?)\\b", rest).find())
                throw new IllegalArgumentException("Qual quantidade de parcelas você quer usar?");
        }
        boolean cash = text.matches(".*\\b(?:a vista|pix|debito|dinheiro)\\b.*");
        // A count above one taken from the previous draft also means installments, unless the text
        // names a cash method.
        boolean installment = text.contains("credito") || text.contains("cartao") || (!cash && input.count > 1);
        if (cash && (hasEach || hasCount) && input.count != 1) {
            throw new IllegalArgumentException("Para parcelar, escolha um cartão. À vista use 1 parcela.");
        }
        // For example "pix no cartao" sets both flags and is rejected.
        if (cash && installment) {
            throw new IllegalArgumentException("Escolha à vista ou parcelado no cartão para esta simulação.");
        }
        // Cash forces one installment with no rate; the payment is kept only if it is already an
        // account.
        if (cash) {
            input.count = 1;
            input.rate = 0;
            if (!input.payment.startsWith("account:")) input.payment = "";
        } else if (installment && !input.payment.startsWith("card:")) {
            input.payment = "";
        }

        Matcher full = match("\\b(20\\d{2})-(\\d{2})-(\\d{2})\\b", rest);
        Matcher slash = match("\\b(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?\\b", rest);
        boolean pickedDate = false;
        if (full.find()) {
            pickedDate = true;
            try { input.date = LocalDate.parse(full.group()); }
            catch (Exception e) { throw new IllegalArgumentException("Essa data não existe. Confira dia, mês e ano."); }
            rest = remove(rest, full);
        } else if (slash.find()) {
            pickedDate = true;
            // A two-digit year gets 2000 added. Without a year, a day already past this year moves
            // to next year.
            int year = slash.group(3) == null ? today.getYear() : Integer.parseInt(slash.group(3));
            if (year < 100) year += 2000;
            try {
                input.date = LocalDate.of(year, Integer.parseInt(slash.group(2)), Integer.parseInt(slash.group(1)));
                if (slash.group(3) == null && input.date.isBefore(today)) input.date = input.date.plusYears(1);
            } catch (Exception e) { throw new IllegalArgumentException("Essa data não existe. Confira dia, mês e ano."); }
            rest = remove(rest, slash);
        } else if (text.contains("depois de amanha")) {
            pickedDate = true; input.date = today.plusDays(2);
        } else if (text.contains("amanha")) {
            pickedDate = true; input.date = today.plusDays(1);
        } else if (text.matches(".*\\bhoje\\b.*")) {
            pickedDate = true; input.date = today;
        } else {
            String month = text.contains("mes que vem") || text.contains("proximo mes")
                    ? Engine.shift(Engine.month(today), 1)
                    : text.contains("este mes") || text.contains("esse mes") ? Engine.month(today) : "";
            Integer day = null;
            for (int i = 0; i < MONTHS.length; i++) {
                Matcher name = match("\\b" + MONTHS[i] + "\\b", text);
                if (!name.find()) continue;
                // A month name plus a relative month phrase, or a second month name, conflicts
                // because month is already set.
                if (!month.isEmpty()) throw new IllegalArgumentException("Encontrei mais de um mês. Qual é a data da compra?");
                int year = today.getYear();
                // An explicit year is consumed. Otherwise a month earlier than the current one
                // means next year.
                Matcher explicitYear = match("\\b" + MONTHS[i] + "(?:\\s+de)?\\s+(20\\d{2})\\b", rest);
                if (explicitYear.find()) {
                    year = Integer.parseInt(explicitYear.group(1));
                    rest = remove(rest, explicitYear);
                } else if (i + 1 < today.getMonthValue()) {
                    year++;
                }
                month = YearMonth.of(year, i + 1).toString();
                // Only the "15 de " part is removed, so the month name stays in rest.
                Matcher explicitDay = match("\\b(\\d{1,2})\\s+de\\s+" + MONTHS[i] + "\\b", text);
                if (explicitDay.find()) {
                    day = Integer.parseInt(explicitDay.group(1));
                    rest = rest.replaceFirst("\\b" + explicitDay.group(1) + "\\s+de\\s+", " ");
                }
            }
            Matcher plainDay = match("\\bdia\\s+(\\d{1,2})\\b", rest);
            if (plainDay.find()) {
                day = Integer.parseInt(plainDay.group(1));
                rest = remove(rest, plainDay);
            }
            // A month alone leaves the date null but keeps monthHint, so the notice asks for the
            // day in that month. A day alone takes its month from the hint, the current date
            // field, or today.
            if (day != null || !month.isEmpty()) {
                pickedDate = true;
                if (month.isEmpty()) month = !out.monthHint.isEmpty()
                        ? out.monthHint : input.date != null ? Engine.month(input.date) : Engine.month(today);
                out.monthHint = month;
                input.date = null;
                if (day != null) {
                    try { input.date = YearMonth.parse(month).atDay(day); }
                    catch (Exception e) { throw new IllegalArgumentException("Esse dia não existe no mês escolhido."); }
                }
            }
        }
        if (match("\\bdia\\s+\\d", rest).find())
            throw new IllegalArgumentException("Encontrei mais de um dia. Qual é a data da compra?");
        // Only a date set by this text is range-checked, from today up to 24 months ahead.
        if (pickedDate && input.date != null) {
            out.monthHint = Engine.month(input.date);
            if (input.date.isBefore(today) || input.date.isAfter(today.plusMonths(24)))
                throw new IllegalArgumentException("Use uma data de hoje até os próximos 24 meses.");
        }
        // Any date left in rest means two dates were written.
        if (match("\\b\\d{1,2}/\\d{1,2}|\\b20\\d{2}-\\d{2}-\\d{2}", rest).find())
            throw new IllegalArgumentException("Encontrei mais de uma data. Qual é a data da compra?");

        // An explicit value is "r$ 200" or "200 reais"; group 1 or group 2 holds the number.
        Matcher money = match("r\\$\\s*(" + NUMBER + ")|(" + NUMBER + ")\\s*reais\\b", rest);
        if (money.find()) {
            if (hasEach) throw new IllegalArgumentException("Informe o total ou o valor de cada parcela, sem misturar os dois.");
            input.amount = money(money.group(1) != null ? money.group(1) : money.group(2));
            // With "parcelas de" or "cada parcela", the value is per installment and becomes a
            // total only when a count is known.
            if (text.matches(".*(?:parcelas?(?: mensais)? de|por parcela|cada parcela).*")) {
                if (input.count < 1) throw new IllegalArgumentException("Quantas parcelas serão? Informe, por exemplo, 6x de R$ 200.");
                input.amount = Math.multiplyExact(input.amount, input.count);
            }
            if (match("r\\$\\s*\\d|\\d+\\s*reais", remove(rest, money)).find())
                throw new IllegalArgumentException("Qual valor total devo usar? Encontrei mais de um.");
        } else if (!hasEach) {
            // A number without R$ is used only when it is the single number left.
            Matcher loose = match("\\b(" + NUMBER + ")\\b", rest);
            if (loose.find()) {
                String value = loose.group(1);
                if (loose.find())
                    throw new IllegalArgumentException("Escreva o valor com R$ e a data com dia e mês para eu separar os números.");
                // A reply made of digits alone fills the installment count when amount and date
                // are known and the count is not. If only the amount is known, the number's
                // meaning is unclear, so it is rejected; otherwise it becomes the amount.
                if (text.matches("\\d+") && input.amount > 0 && input.count == 0 && input.date != null) {
                    input.count = Integer.parseInt(value);
                } else if (text.matches("\\d+") && input.amount > 0) {
                    throw new IllegalArgumentException("Esse número é valor, dia ou parcelas? Use, por exemplo, R$ 200, dia 15 ou 6 vezes.");
                } else {
                    input.amount = money(value);
                }
            }
        }

        JSONObject safe = Engine.copy(data);
        List<String> options = new ArrayList<>();
        for (String kind : new String[]{"cards", "accounts"}) {
            for (JSONObject payment : Engine.rows(safe, kind)) {
                boolean card = kind.equals("cards");
                // Reserve accounts are skipped. Cash excludes cards and installments exclude
                // accounts.
                if ((card || !payment.optBoolean("reserve")) && (!cash || !card) && (!installment || card)) {
                    String name = normalize(payment.optString("name"));
                    // Lookarounds require the name to stand alone without needing \b at its ends;
                    // Pattern.quote makes the name match literally.
                    if (!name.isEmpty() && match("(?<![a-z0-9])" + Pattern.quote(name) + "(?![a-z0-9])", text).find())
                        options.add((card ? "card:" : "account:") + payment.optString("id"));
                }
            }
        }
        // One match sets the payment. Several clear it and set a notice. None clears it only when
        // the text says "cartao" or is cash.
        if (options.size() == 1) input.payment = options.get(0);
        else if (options.size() > 1) { input.payment = ""; out.notice = "Escolha a conta ou cartão: encontrei mais de um cadastro com esse nome."; }
        else if (text.contains("cartao") || cash) input.payment = "";

        if (input.count < 0 || input.count > 120 || input.amount > 100000000000L || input.rate > 100000L) {
            throw new IllegalArgumentException("Use até 120 parcelas e confira o valor e a taxa total.");
        }
        // An ambiguity notice is returned as is, so the missing-fields list does not overwrite it.
        if (!out.notice.isEmpty()) return out;

        // Each empty field adds a prompt. The day prompt names the pending month when one is
        // known.
        List<String> missing = new ArrayList<>();
        if (input.amount <= 0) missing.add("valor total");
        if (input.date == null) missing.add("dia da compra" + (out.monthHint.isEmpty() ? "" : " em " + out.monthHint));
        if (input.count == 0) missing.add("número de parcelas (1 se for à vista)");
        if (input.payment.isEmpty()) missing.add("conta ou cartão");
        out.notice = missing.isEmpty() ? "Entendi. Confira a compra e veja como fica seu caixa mês a mês."
                : "Só falta: " + String.join(", ", missing) + ". Pode responder aqui ou preencher os campos.";
        return out;
    }
}
