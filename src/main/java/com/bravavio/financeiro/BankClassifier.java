/*
 * Suggests a spending category, a confidence level and a subscription flag for a bank transaction,
 * from its description text and past outgoing rows. History groups outgoing rows by a normalized
 * merchant key, so suggest scans only rows with the same key. Keyword tests run first. A
 * recurrence scan over that merchant's rows can then mark the charge as recurring, and installment
 * data finally clears any subscription flag. The static suggest builds a new History on each call.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankClassifier {
    /**
     * Defaults returned when nothing matches: Outros, low confidence, not a subscription.
     */
    public static final class Suggestion {
        public String category = "Outros", reason = "O nome não permite identificar o gasto com segurança.", confidence = "Baixa";
        public boolean subscription = false;
        public int recurringMonths;
    }

    /**
     * String.matches needs the whole string to match, hence the .* padding; options is a regex
     * alternation matched as whole words.
     */
    private static boolean has(String text, String options) {
        return text.matches(".*\\b(?:" + options + ")\\b.*");
    }

    /**
     * Digits, symbols and common payment words are removed so that different charges from one
     * merchant share a key; a folded "compra padaria 123" becomes "padaria".
     */
    public static String merchant(String description) {
        return PurchaseEngine.fold(description)
                .replaceAll("\\d+", " ")
                .replaceAll("[^a-z ]", " ")
                .replaceAll("\\b(compra|debito|credito|pagamento|aprovada|realizada|pix|cartao)\\b", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public static Suggestion suggest(JSONObject transaction, JSONArray history) {
        return new History(history).suggest(transaction);
    }

    /** Indexes outgoing history rows by merchant name. */
    public static final class History {
        /**
         * Rows grouped by merchant key; overflow holds keys that had more than 60 outgoing rows.
         */
        final Map<String, JSONArray> merchants = new HashMap<>();
        final Set<String> overflow = new HashSet<>();
        public History(JSONArray rows) {
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || !BankIntegration.direction(row).equals("OUT")) continue;
                String key = merchant(row.optString("description"));
                JSONArray related = merchants.get(key);
                if (related == null) merchants.put(key, related = new JSONArray());
                // At most 60 rows are kept per merchant; beyond that the
                // merchant is marked as overflowing.
                if (related.length() < 60) related.put(row);
                else overflow.add(key);
            }
        }

        public Suggestion suggest(JSONObject transaction) {
            JSONArray history = merchants.get(merchant(transaction.optString("description")));
        Suggestion result = new Suggestion();
        // Incoming rows get the default category with an explaining reason and no recurrence
        // check.
        if (!BankIntegration.direction(transaction).equals("OUT")) {
            result.reason = "Entrada, pagamento ou crédito não é uma nova despesa.";
            return result;
        }
        // Unlike merchant, this text keeps digits, so names containing numbers can match the
        // keyword lists.
        String text = PurchaseEngine.fold(transaction.optString("description")).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ");
        // IOF charges are never treated as subscriptions.
        if (has(text, "iof|imposto sobre operacoes financeiras")) {
            result.category = "Outros";
            result.confidence = "Alta";
            result.reason = "O lançamento está identificado como IOF. Registre o encargo separado da cobrança do serviço; ele não é uma assinatura adicional.";
            return result;
        }
        // Explicit service names are checked before the other categories.
        if (has(text, "netflix|spotify|disney|hbo|globoplay|paramount|crunchyroll|deezer|youtube premium|apple com bill|icloud|google one|amazon prime|amazonprimebr|amznprimebr|prime video|adobe|microsoft 365|canva|chatgpt|openai|assinatura|mensalidade")) {
            result.category = "Assinaturas";
            result.subscription = true;
            result.confidence = "Média";
            result.reason = "O nome corresponde a um serviço que costuma cobrar assinatura. Confirme se esta cobrança é recorrente.";
        } else if (has(text, "ifood|uber eats|ubereats|rappi|restaurante|rest|lanchonete|lanches|hamburguer|hamburgueria|burger|mcdonalds|mcdonald|mc donald|bk brasil|pizza|pizzaria|padaria|panificadora|cafeteria|cafe|sushi|sorveteria|acai|supermercado|supermercados|mercado|hortifruti|atacadao|assai|carrefour|pao de acucar|savegnago|enxuto|oba hortifruti")) {
            result.category = "Alimentação";
            result.confidence = "Média";
            result.reason = "O nome sugere restaurante, entrega de comida ou supermercado. Compras de itens de casa nesses locais podem ter outra categoria.";
        } else if (has(text, "uber|99app|99pop|cabify|posto|combustivel|gasolina|shell|ipiranga|estacionamento|pedagio|sem parar|conectcar|recarga bilhete")) {
            result.category = "Transporte";
            result.confidence = "Média";
            result.reason = "O nome sugere transporte, combustível ou estacionamento.";
        } else if (has(text, "drogaria|drogasil|droga raia|farmacia|hospital|clinica|laboratorio|unimed|amil")) {
            result.category = "Saúde";
            result.confidence = "Média";
            result.reason = "O nome sugere farmácia ou serviço de saúde.";
        } else if (has(text, "faculdade|universidade|usf|senai|escola|curso|udemy|alura")) {
            result.category = "Educação";
            result.confidence = "Média";
            result.reason = "O nome sugere escola, curso ou faculdade.";
        } else if (has(text, "aluguel|condominio|imobiliaria")) {
            result.category = "Moradia";
            result.confidence = "Média";
            result.reason = "O nome sugere uma despesa de moradia.";
        } else if (has(text, "cpfl|enel|sabesp|sanasa|vivo|claro|tim sa|internet|energia|saneamento")) {
            result.category = "Casa e serviços";
            result.confidence = "Média";
            result.reason = "O nome sugere serviço de água, energia ou telecomunicações.";
        } else if (has(text, "cinema|cinemark|cinepolis|ingresso|teatro|parque|steam|playstation|xbox")) {
            result.category = "Lazer";
            result.confidence = "Média";
            result.reason = "O nome sugere entretenimento; pode ser compra avulsa.";
        } else if (has(text, "amazon|mercado livre|mercadolivre|shopee|shein|magalu|magazine luiza|americanas|renner|riachuelo|cea")) {
            result.category = "Compras";
            result.confidence = "Baixa";
            result.reason = "É uma loja com produtos de várias categorias. Confira o que foi comprado.";
        }

        // Uses the same key as the History lookup, so every row in history already shares it,
        // unless a row was not built by this History.
        String name = merchant(transaction.optString("description"));
        long amount = transaction.optLong("amountCents");
        LocalDate date = BankIntegration.date(transaction.optString("date"));
        Set<String> months = new HashSet<>();
        Map<String, Integer> monthSources = new HashMap<>();
        // Recurrence is only looked for on single-payment debits with a usable
        // merchant name, amount and date, and when the merchant has not overflowed.
        if (name.length() < 4 || amount <= 0 || date == null
                || transaction.optInt("totalInstallments", 1) > 1
                || overflow.contains(name)) {
            // No recurrence check for this transaction.
        } else for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            if (row == null
                    || row.optInt("totalInstallments", 1) > 1
                    || !BankIntegration.direction(row).equals("OUT")
                    || !name.equals(merchant(row.optString("description")))) continue;
            LocalDate old = BankIntegration.date(row.optString("date"));
            long oldAmount = row.optLong("amountCents");
            if (old == null) continue;
            // Calendar months apart, up to 2. The amount tolerance is max(100, amount/20) cents:
            // for 3990 it is 199, so a 3900 row qualifies. Day numbers must differ by at most 5,
            // so day 3 and day 30 do not match.
            long months_between = Math.abs(ChronoUnit.MONTHS.between(
                    YearMonth.from(old), YearMonth.from(date)));
            boolean similar_amount = Math.abs(oldAmount - amount)
                    <= Math.max(100L, amount / 20);
            boolean similar_day = Math.abs(old.getDayOfMonth() - date.getDayOfMonth()) <= 5;
            if (months_between <= 2 && similar_amount && similar_day) {
                String month = Engine.month(old);
                months.add(month);
                monthSources.put(month, monthSources.getOrDefault(month, 0) + 1);
            }
        }
        // Distinct matching months are reported even when the charge is not marked as recurring.
        result.recurringMonths = months.size();
        // A month with more than one matching charge does not count as recurrence.
        if (months.size() >= 2
                && !Arrays.asList("Alimentação", "Transporte", "Compras").contains(result.category)
                && monthSources.values().stream().noneMatch(count -> count > 1)) {
            result.subscription = true;
            result.reason = "Cobranças parecidas, em datas próximas, aparecem em "
                    + months.size() + " meses. Pode ser assinatura ou outra conta recorrente; confirme.";
            if (result.category.equals("Outros")) result.category = "Assinaturas";
            result.confidence = "Média";
        }
        // Installments are never presented as subscriptions.
            if (transaction.optInt("totalInstallments", 1) > 1) {
                result.subscription = false;
                result.reason = "O banco informa parcela "
                        + transaction.optInt("installmentNumber", 1) + "/"
                        + transaction.optInt("totalInstallments") + ". Parcelamento não é assinatura. "
                        + result.reason;
                result.confidence = "Baixa";
            }
        return result;
        }
    }
}
