package marimba.persist;

/**
 * A thread group that provides a class loader for persistent state.
 *
 **/
public class ClassLoaderThreadGroup extends ThreadGroup implements PersistentStateClassLoader { 
  /**
   * Threads created in this group find this loader through getCurrentURLClassLoader.
   */
  URLClassLoader loader;

  public URLClassLoader getURLClassLoader() { 
    return loader;
  }

  /**
   * Load a persistent class through the URL class loader.
   * @exception ClassNotFoundException The class could not be loaded.
   **/
  public Class loadPersistentClass(String name) throws ClassNotFoundException { 
    return loader.loadPersistentClass(name);
  }
  
  /**
   * Unreference all other objects.
   */
  public void close() { 
    // After close, getURLClassLoader returns null.
    loader = null;
  }
  
  public ClassLoaderThreadGroup(String name, URLClassLoader loader) {
    super(name);
    this.loader = loader;
  }

  public Class loadScriptClass(String name, byte[] code) { 
    return loader.loadScriptClass(name, code); 
  }
  
  /**
   * Returns the URL class loader of the current thread's group, or null.
   */
  public static URLClassLoader getCurrentURLClassLoader() { 
    // Only the thread's own group is checked; enclosing groups are not searched.
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    if (group instanceof ClassLoaderThreadGroup) { 
      return ((ClassLoaderThreadGroup)group).getURLClassLoader();
    } else { 
      return null;
    }
  }
  
}
