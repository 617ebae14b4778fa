package gov.pelvovio.everview.common.ascii;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class AsciiIO {

	  /**
	   * Only the folder path is used; rows, cols, nTime and header are ignored, and a missing or
	   * non-directory path gives an empty array.
	   */
	  public static String[] readAllAscii(String folderAsc, int rows, int cols, int nTime, int header) {
	     // Lists the paths of all ascii data files in a folder.
	     // String folderAsc: folder path of ascii data files
	     // int rows: number of rows of data, int cols: number of columns of data, int nTime: number of time steps
	     // int header: number of header lines in an ascii file

	     String [] allFiles = {};
	     ArrayList<String> allFilelst = new ArrayList<String>();

	     File folder = new File(folderAsc);
	     if (folder.isDirectory()) { 

	        File[] listOfFiles = folder.listFiles();
	        // Subfolders are skipped; order is whatever listFiles returns, not sorted.
	        for (int i = 0; i < listOfFiles.length; i++) { 
	            if (listOfFiles[i].isFile()) {
	               allFilelst.add(listOfFiles[i].getPath());
                }
            }

         }
         allFiles = allFilelst.toArray(allFiles);
         return allFiles;
      }

      public static String[][] readAscii(String ascFile, int rows, int cols, int header) {
	                
	     // read a piece of time series data in asc format
	    String [][] ascdata = new String[rows][cols];
	                
	    try { 
	            
	        try (InputStream fis = Files.newInputStream(Paths.get(ascFile))) {

	            String line = "";
	            int nLine = 0, i = 0, j = 0;

	            InputStreamReader isr = new InputStreamReader(fis);
	            LineNumberReader lnr = new LineNumberReader(isr);

	            while ((line = lnr.readLine()) != null)  {
	            
	               // Lines 0 through header-1 are skipped, so header lines are dropped before data
	               // rows start; lines past rows are read but ignored.
	               if ( (nLine >= header) & (i < rows) ) {
	               
                      // Leading whitespace is trimmed first, so the first value lands in
                      // column 0.
                      String[] s = line.trim().split("\\s+");
	                  for (j = 0; j < cols; j++) { 
	                     ascdata[i][j] = s[j];
                      }
                      i = i + 1; 
                   }
           
                   nLine = nLine + 1;
               }
               lnr.close();
            } 
  
          } catch (IOException e) { 
		     // On a read failure the partly filled array is still returned, with null in unread
		     // cells.
		     System.err.println (e.getMessage());
	     } 
         return ascdata;
   
      }
}
