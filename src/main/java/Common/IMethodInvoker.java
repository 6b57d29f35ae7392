package Common;

/**
 * An action that CommonThread runs.
 */
public interface IMethodInvoker
{
    Object Run(Object... params);
}
