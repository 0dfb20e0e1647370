/*
 * Accepts a file when its lowercased name ends with one of the given endings.
 */
package com.fennorex.utility.file;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter for file extensions.
 */
public class FileExtensionFilter implements FileFilter
{
    /**
     * Matched against the lowercased name, so ".png" matches "A.PNG" but ".PNG" matches nothing.
     */
    private final String[] fileEndings;

    public FileExtensionFilter(String... fileEndings)
    {
        this.fileEndings = fileEndings;
    }

    @Override
    public boolean accept(File file)
    {
        // Skip very short names and names starting with "._"
        if (file.getName().length() > 4 && !file.getName().startsWith("._"))
        {
            for (String fileEnding : fileEndings)
            {
                if (file.getName().toLowerCase().endsWith(fileEnding))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
