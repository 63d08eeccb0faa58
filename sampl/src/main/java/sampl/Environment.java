package sampl;

/**
 * Class to give accessess to the current environment required by SAMPL.
 * Note: this class is not final, so its methods might get overridden.
 */

public class Environment
{
    /**
     * Returns the value of the environment variable with specified name.
     * 
     * @param name environment variable name
     * @return value of the environment variable
     */
    
    public String getVariable(String name)
    {
        // Returns null for an unset variable, which License treats as a location to skip.
        return System.getenv(name);
    }

    /**
     * Returns the current working directory.
     *
     * @return current working directory
     */

    public String getWorkingDir()
    {
        // Subclasses may override these; the defaults are relative to the process working
        // directory.
        return ".";
    }

    /**
     * Returns the directory with platform-specific binary files.
     *
     * @return platform-specific binary directory
     */

    public String getBinDir()
    {
        return ".";
    }
}
