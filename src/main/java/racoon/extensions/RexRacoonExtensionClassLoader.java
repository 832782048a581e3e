/*
 * Loads classes through the usual DexClassLoader lookup and logs the package of one named class
 * when it is found. If the first lookup throws ClassNotFoundException, the exception is swallowed
 * and the lookup is tried once more; a second failure reaches the caller.
 */
package racoon.extensions;

import android.util.Log;

import dalvik.system.DexClassLoader;

class RexRacoonExtensionClassLoader extends DexClassLoader {

    public RexRacoonExtensionClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    public Class<?> loadClass(String className) throws ClassNotFoundException {

        Class clazz;

        try
        {
            // A null result also falls through to the repeated lookup below.
            clazz = super.loadClass(className);
            if (clazz != null)
            {
                if (className.equals("com.greystripe.sdk.GSFullscreenActivity")){
                    //... log the package before returning the class
                    Package pkg = clazz.getPackage();
                    Log.i("classloader", "package(" + pkg.getName() + ")" );
                }

                //... return our class
                return clazz;
            }
        }
        catch (ClassNotFoundException e)
        {
            // swallow.
        }

        // retry the lookup
        clazz = super.loadClass(className);
        return clazz;
    }

}
