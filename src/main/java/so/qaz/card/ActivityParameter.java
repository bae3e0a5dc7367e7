/*
 * Wraps any object as a Serializable value for Intent extras.
 */
package so.qaz.card;

import java.io.Serializable;

public class ActivityParameter implements Serializable {

	public Object object = null;

	public ActivityParameter(Object object) {
		this.object = object;
	}
}
