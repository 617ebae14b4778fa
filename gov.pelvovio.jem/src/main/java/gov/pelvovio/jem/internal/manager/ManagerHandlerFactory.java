package gov.pelvovio.jem.internal.manager;

import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates manager handlers by reflection. A handler created by createHandler always holds a
 * manager: when it holds none yet, a manager is made with the manager class's no-argument
 * constructor and given to it.
 *
 * @param <M> the manager type
 * @param <H> the handler type
 */
public final class ManagerHandlerFactory<M, H extends ManagerHandler<M>> {

    public static <M, H extends ManagerHandler<M>> ManagerHandlerFactory<M, H> create(
            Class<H> p_HandlerClass, Class<M> p_ManagerClass) {
        return new ManagerHandlerFactory<>(p_HandlerClass, p_ManagerClass);
    }

    private static <T> T newInstance(Class<T> p_Class) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {
        Constructor<T> constructor = p_Class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private final Class<H> m_HandlerClass;
    private final Class<M> m_ManagerClass;

    private ManagerHandlerFactory(Class<H> p_HandlerClass, Class<M> p_ManagerClass) {
        m_HandlerClass = checkNotNull(p_HandlerClass, "Handler class cannot be null.");
        m_ManagerClass = checkNotNull(p_ManagerClass, "Manager class cannot be null.");
    }

    /**
     * Creates a handler and makes sure it holds a manager.
     */
    public H createHandler() throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        H handler = newInstance(m_HandlerClass);
        if (handler.getManager() == null) {
            handler.setManager(newInstance(m_ManagerClass));
        }
        return handler;
    }
}
