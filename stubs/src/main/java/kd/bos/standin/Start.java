/*
 * The start: loads the JSON data files given, opens a form by its form id in the stand-in host (a stored record when
 * a pk is given, the list of a bill form for "bos_list <billFormId>") and prints its screen.
 *   Start <formId> [pk] [data.json ...]   |   Start bos_list <billFormId> [data.json ...]
 */
package kd.bos.standin;

import kd.bos.mvc.form.FormView;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Start <formId> [pk] [data.json ...] | Start bos_list <billFormId> [data.json ...]");
            System.exit(2);
        }
        Object pk = null;
        boolean list = "bos_list".equals(args[0]);
        for (int i = list ? 2 : 1; i < args.length; i++) {
            if (args[i].endsWith(".json")) {
                Store.load(args[i]);
            } else {
                pk = Long.valueOf(args[i]);
            }
        }
        FormView view = list ? Host.openList(args[1]) : pk == null ? Host.open(args[0]) : Host.open(args[0], pk);
        System.out.print(view.screen());
    }
}
