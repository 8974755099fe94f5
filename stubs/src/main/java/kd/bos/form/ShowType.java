/* Stand-in for the host platform (kd.bos), written from this project's callers: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, Floating, InContainer, NewWindow, InCurrentForm
}
