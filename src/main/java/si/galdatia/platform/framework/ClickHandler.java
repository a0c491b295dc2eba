/*
 * One callback that takes a title string; AdForm and PortalManager implement it.
 */
package si.galdatia.platform.framework;

public interface ClickHandler {
  public abstract String handleClick (String title);
}
