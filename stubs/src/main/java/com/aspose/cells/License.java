package com.aspose.cells;

// Stand-in for Aspose.Cells' License: it accepts no licence, so it refuses every one it is given.

import java.io.InputStream;

public class License
{
    public void setLicense(InputStream licenseStream)
    {
        throw new IllegalStateException("The Aspose.Cells licence was refused: this stand-in accepts no licence.");
    }
}
