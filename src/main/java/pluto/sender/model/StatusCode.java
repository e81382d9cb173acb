/*
 * Common contract that lets both status enums be handled through their string code.
 */
package pluto.sender.model;

public interface StatusCode {
    String getCode();
}
