/*
 * Mutable pair of a public string name and a public int value.
 */
package unnamed;

public class NamedValue
{
    public String name;
    public int value;
    
    public NamedValue() {
        super();
    }
}
