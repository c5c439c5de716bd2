package morange.component.web;

/** The web component under the class name MORANGE.createComponent loads: morange.component.web.I. */
public final class I extends WebModelProvider {
}
