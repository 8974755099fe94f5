/*
 * The start: loads the JSON data files given, opens a form by its form id in the stand-in host (a stored record when
 * a pk is given) and prints its screen.   Start <formId> [pk] [data.json ...]
 */
package kd.bos.standin;

import kd.bos.mvc.form.FormView;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Start <formId> [pk] [data.json ...]");
            System.exit(2);
        }
        Object pk = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].endsWith(".json")) {
                Store.load(args[i]);
            } else {
                pk = Long.valueOf(args[i]);
            }
        }
        FormView view = pk == null ? Host.open(args[0]) : Host.open(args[0], pk);
        System.out.print(view.screen());
    }
}
