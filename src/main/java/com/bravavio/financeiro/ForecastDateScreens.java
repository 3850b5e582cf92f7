/*
 * Lets the user choose how far the balance forecast runs and saves that choice as the
 * forecastReference setting. choose offers end of month, a chosen date or the last card invoice. A
 * chosen date opens calendar, and both paths end in save, which rewrites the stored state and
 * refreshes the screen and widget.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import org.json.JSONObject;

/** Fluxos simples para acertar a data usada pelo cronograma futuro. */
public final class ForecastDateScreens {
    public static void choose(MainActivity activity) {
        JSONObject saved = ForecastReference.preference(activity.state);
        String mode = saved.optString("mode");
        // The preselected option follows the saved mode and defaults to end of month. Choosing end
        // of month or card keeps the previously saved day and the current month.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Prever meu saldo até…")
                .setSingleChoiceItems(new String[]{"Fim do mês", "Escolher uma data", "Após o último cartão"}, mode.equals(ForecastReference.DAY) ? 1 : mode.equals(ForecastReference.CARD) ? 2 : 0, (chooser, option) -> {
            chooser.dismiss();
            if (option == 1) calendar(activity);
            else save(activity, option == 2 ? ForecastReference.CARD : ForecastReference.MONTH, saved.optInt("day"), activity.selectedMonth);
        }).setNegativeButton("Cancelar", null).create();
        ScreenPrivacy.apply(activity, dialog.getWindow());
        dialog.show();
    }

    static void calendar(MainActivity activity) {
        LocalDate current = FinancialCycle.reference(activity.state, activity.selectedMonth, activity.now).date;
        // DatePicker months are zero-based, hence month + 1 when saving and getMonthValue() - 1
        // when opening.
        DatePickerDialog dialog = new DatePickerDialog(activity, (dateView, year, month, day) -> save(activity, ForecastReference.DAY, day, YearMonth.of(year, month + 1).toString()),
                current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth());
        dialog.setTitle("Escolher data de referência");
        // Picks range from the start of today up to 23:59 on the last day of the twelfth month
        // after the current one, in the device time zone.
        dialog.getDatePicker().setMinDate(activity.now.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.getDatePicker().setMaxDate(YearMonth.from(activity.now).plusMonths(12).atEndOfMonth().atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        ScreenPrivacy.apply(activity, dialog.getWindow());
        dialog.show();
    }

    static void save(MainActivity activity, String mode, int day, String month) {
        try {
            // Reloads first so the change lands on the latest stored state; on a storage failure
            // it returns without any message.
            activity.reloadState();
            if (activity.storageFailure) return;
            // Works on a copy, so activity.state stays unchanged if validation or the write fails;
            // every exception ends in the same toast.
            JSONObject candidate = Engine.copy(activity.state);
            // A day in the month right after the selected one is stored with offset 1, and the
            // selection stays put. Any other pick stores offset 0 and moves the selection to the
            // picked month.
            boolean dayBeyondSelection = mode.equals(ForecastReference.DAY) && month.equals(Engine.shift(activity.selectedMonth, 1));
            int projectionMonths = dayBeyondSelection ? 1 : 0;
            // Uma data do mês seguinte mantém o mês selecionado e grava o deslocamento de um mês.
            if (dayBeyondSelection) month = activity.selectedMonth;
            Engine.put(Engine.map(candidate, "settings"), "forecastReference", Engine.obj("mode", mode, "day", day, "offset", projectionMonths));
            if (!Engine.valid(candidate)) throw new IllegalArgumentException("Confira a data escolhida.");
            // The in-memory state and selection change only after the write returns, then the
            // screen and widget are refreshed.
            SecureStore.write(activity, "state", candidate.toString());
            activity.state = candidate;
            activity.selectedMonth = month;
            activity.render();
            BalanceWidget.refresh(activity);
            activity.toast(mode.equals(ForecastReference.DAY) ? "Dia salvo para os próximos meses também."
                    : mode.equals(ForecastReference.CARD) ? "Data ajustada às faturas de cada mês." : "Previsão até o fim do mês.");
        } catch (Exception error) { activity.toast("Não foi possível salvar a preferência. Tente novamente."); }
    }
}
