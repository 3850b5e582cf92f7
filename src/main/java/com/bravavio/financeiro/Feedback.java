/*
 * Shows a feedback dialog, or offers to connect an account first when Plans.account returns null.
 * The dialog collects a category, an optional star rating and a message. On send, the message is
 * validated on the UI thread, then posted through Plans.request on a background thread. Results go
 * back to the UI thread to dismiss the dialog or re-enable sending.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/** In-app feedback panel. */
final class Feedback {
    static void show(MainActivity a) {
        if (Plans.account(a) == null) {
            new AlertDialog.Builder(a).setTitle("Conecte sua conta Google")
                    .setMessage("Usamos sua conta para acompanhar sua mensagem. Seus lançamentos financeiros não são enviados.")
                    .setNegativeButton("Agora não", null).setPositiveButton("Conectar", (d, w) -> Plans.connect(a))
                    .show();
            return;
        }
        LinearLayout layout = a.col();
        layout.setPadding(a.dp(22), a.dp(12), a.dp(22), 0);
        Spinner type = new Spinner(a);
        // The order of these labels must match the category codes array in the send handler.
        type.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Sugestão", "Problema", "Elogio", "Outro"}));
        layout.addView(type);
        RatingBar stars = new RatingBar(a); stars.setNumStars(5); stars.setStepSize(1f);
        layout.addView(stars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText message = new EditText(a);
        message.setHint("Como podemos melhorar? Não envie dados bancários ou senhas.");
        message.setMinLines(4); message.setMaxLines(9); message.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Caps the message at 3000 characters while typing.
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
        layout.addView(message);
        TextView privacy = new TextView(a);
        privacy.setText("Sua mensagem, nota e versão do app serão enviadas à equipe Bravavio junto com o e-mail da sua conta. Nenhum lançamento é anexado.");
        privacy.setTextSize(12); layout.addView(privacy);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Fale com o Bravavio").setView(layout)
                .setNegativeButton("Cancelar", null).setPositiveButton("Enviar", null).create();
        // Replacing the click listener once the dialog is shown stops the default auto-dismiss, so
        // a failed check keeps the dialog and the typed text open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = message.getText().toString().trim();
            // Length is counted after trimming, so a reply of seven letters plus spaces is
            // rejected.
            if (text.length() < 8) { message.setError("Escreva pelo menos 8 caracteres."); return; }
            // Disabled while the request runs, which prevents duplicate sends from repeated taps.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(() -> {
                try {
                    String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                    // The spinner position indexes the codes directly, so "Problema" at position 1
                    // sends "bug".
                    JSONObject payload = Engine.obj("category", new String[]{"idea", "bug", "praise", "other"}[type.getSelectedItemPosition()],
                            "message", text, "appVersion", version);
                    // A rating of 0 means no star was picked and is left out. The step size of 1
                    // makes the int cast exact.
                    if (stars.getRating() > 0) Engine.put(payload, "rating", (int) stars.getRating());
                    Plans.request(a, "feedback", payload);
                    a.runOnUiThread(() -> { dialog.dismiss(); a.toast("Mensagem recebida. Obrigado pelo feedback!"); });
                } catch (Exception e) {
                    // The dialog stays open on failure, so the message survives, and re-enabling
                    // the button allows a retry.
                    a.runOnUiThread(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        a.toast("Não foi possível enviar. Sua mensagem permanece aqui para tentar novamente.");
                    });
                }
            }, "bravavio-feedback").start();
        }));
        dialog.show();
    }
}
