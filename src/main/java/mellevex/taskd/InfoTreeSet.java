package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Extends the TreeSets with the possibility of catching add and remove actions to call
 * the InfoCollector#addTask and InfoCollector#removeTask
 * @see InfoCollector#addTask
 * @see InfoCollector#removeTask
 */
public class InfoTreeSet <E> extends TreeSet<E> {

	private static final long serialVersionUID = 1L;
	private Queue queue;
	
	/**
	 * Every add or remove reported to the collector is tagged with this queue.
	 */
	public InfoTreeSet(Queue queue){
		this.queue = queue;
	}

	public InfoTreeSet(Comparator<? super E> comparator, Queue queue) {
		super(comparator);
		this.queue = queue;
	}
	
	

	@Override
	public boolean add(E e) {
		// The collector is told only when the set actually changed and the element is a
		// TaskObject, so duplicate adds never count twice.
		boolean result = super.add(e);
		if (e instanceof TaskObject){
			TaskObject taskObject = (TaskObject) e;
			if (result) Taskd.getInfoCollector().addTask(taskObject, queue);
		}
		return result;
	}

	@Override
	public boolean remove(Object o) {
		// Removing an absent element reports nothing.
		boolean result = super.remove(o);
		if (o instanceof TaskObject){
			TaskObject taskObject = (TaskObject) o;
			if (result) Taskd.getInfoCollector().removeTask(taskObject, queue);
		}
		return result;
	}
	
	

	
}
