/*
 * Plain pair of label and value strings, with a Lombok all-arguments constructor.
 */
package app.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LabeledValue {
    public String label;
    public String value;
}
