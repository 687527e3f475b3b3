import processing.core.PApplet;
import processing.serial.Serial;

/**
 *
 *	Reads spectrum data of a Hamamatsu C12880MA Micro Spectrometer
 *	from a ProMicro over the serial port and plots it.
 *
 */
public class Spectrometer_C12880MA extends PApplet {



// Deklarieren der "Serial"-Variable vom Typ "Serial"

Serial USB;
String ustr;
char agc='%';
String warning=" ";
boolean key_a=false, key_d=false, key_t=false, key_s=true, key_h=false; // switch keys: moving average, debug daten ausgeben, testwellenlaengen, scale, help
int lines=288;

int from_nm=333, to_nm=1000;
int test1_nm=532, test2_nm=660;
int xanf=0; // xanf: x-startpunkt fuer display
int rowend=288;
public void setup () {
  // List all the available serial ports
  String portName = Serial.list()[0];
  print("Port available: ");
  println(portName);
  USB = new Serial(this, portName, 115200);
  
  data = new int[lines];
  hma = new float[lines];
   for (int i=0; i<lines; i++) hma[i]=0.0f; // flush moving average data to "empty"
}

// weights of the moving average
float current=0.15f;
/**
 * The two weights sum to 1. From 0 with a steady reading of 1000, hma becomes 150 after one frame
 * and 277.5 after two.
 */
float old=1.0f-current;

int data[];  //Daten der ADCs
float hma[]; //historically moving average


public int scale(int in, int in_min, int in_max, int out_min, int out_max) {
  // Integer arithmetic truncates before out_min is added: scale(532, 333, 1000, 1, 576) gives
  // 199*575/667 = 171, plus 1 = 172. Equal in_min and in_max divide by zero.
  return (in-in_min) * (out_max-out_min) / (in_max-in_min) + out_min;
  }

public float floatmax(float[] input) { // return maximum value of input
  // The start value 0 means the result is never negative.
  float max=0;
  for (int i=0; i < input.length; i++) {
    if(input[i] >max) max=input[i];
    }
  return max;
  } 

public float floatmin(float[] input) { //return minimum value of input
  float min=10000;
  // Only indices 1 to length-3 are checked, and the result never exceeds the start value 10000;
  // arrays of three or fewer elements return 10000.
  for (int i=1; i < input.length -2 ; i++) { // first element is skipped, start i=1
    if(input[i] <min) min=input[i];
    }
  return min;
  }

 public float intmax(int[] input) { // return maximum value of input
  int max=0;
  for (int i=0; i < input.length; i++) {
    if(input[i] >max) max=input[i];
    }
  return max;
  } 

public float intmin(int[] input) { //return minimum value of input
  int min=10000;
  for (int i=1; i < input.length -2 ; i++) {
    if(input[i] < min) min=input[i];
    }
  return min;
  }


// Taste gedrueckt?
public void keyPressed() {
    if(key=='c') { // clear statistics
      println("\nTaste c gedr\u00fcckt, Daten l\u00f6schen");
      for (int i=0; i<data.length; i++) data[i]=0;
      for (int i=0; i<hma.length; i++) hma[i]=0;
      println("data.length = " + (data.length));
      // The early return keeps 'c' out of the final else, which would switch help on.
      return ;
      }
    if(key=='a') { // moving average
      println("\nTaste a gedr\u00fcckt");
       if(key_a) key_a=false; else key_a=true;
      }

    else if(key=='d') {
      println("\nTaste d gedr\u00fcckt");
       if(key_d) key_d=false; else key_d=true;
      }

    else if(key=='t') { // test marker
      println("\nTaste t gedr\u00fcckt");
       if(key_t) key_t=false; else key_t=true;
      }

    else if(key=='s') { // scale und werte anzeigen
      println("\nTaste s gedr\u00fcckt");
       if(key_s) key_s=false; else key_s=true;
      }
    else if(key=='h') { // help anzeigen
      println("\nTaste h gedr\u00fcckt");
      if(key_h) key_h=false; else key_h=true;
      }
   else {
    print("\nTaste gedr\u00fcckt: "); // keine definierte taste, zeige hilfe
    // Unlike 'h', an undefined key only switches help on and never off.
    key_h=true; println(key);
    }

}

public void plotdata() { // draw data
 // draw background
  rect(0, 0, width, height);
  fill(255);

  float hmamax=floatmax(hma);
  float hmamin=floatmin(hma);
  float datamax=intmax(data);
  float datamin=intmin(data);
  // draw graph
    if(key_a) { //hmadata
      float delta=hmamax-hmamin;
      // If every plotted value is equal, delta is 0 and the float division gives infinity.
      float scalefactor = (height/delta);
      agc='0';
      // The two thresholds cannot both match, so agc is '-', '+' or '0'. It is computed here and
      // sent in draw() after plotting.
      if(hmamax>1000) agc='-'; // wenn maximum sehr gross => integrationsdauer reduzieren
      if(hmamax<300) agc='+'; // wenn maximum sehr klein => integrationsdauer erhoehen
      print("hma maximum " + hmamax); 
      print("; hma minimum " + hmamin);
      print("; delta " + delta);
      print("; window height " + height);
      println("; scalefactor " + scalefactor);

      background(255); // clear former graph
      // Draw the graph
      stroke(100.0f, 100.0f, 0.0f);
      for (int i=0; i < data.length-1 && i < hma.length; i++) {
        int hmanorm= (int) ((hma[i]-hmamin)*scalefactor);
        // With 288 values at two pixels each, the plot spans 576 pixels, which matches the window
        // width set in settings().
        line(xanf+2*i, height, xanf+2*i, height-hmanorm); // each value is drawn two pixels wide
        line(xanf+2*i+1, height, xanf+2*i+1, height-hmanorm);
        }
      }
    else { // data
      float delta=datamax-datamin;
      float scalefactor = (height/delta);
      agc='0';
      if(datamax>1000) agc='-'; // wenn maximum sehr gross => integrationsdauer reduzieren
      if(datamax<300) agc='+'; // wenn maximum sehr klein => integrationsdauer erhoehen
        print("data maximum " + datamax); 
       print("; data minimum " + datamin);
        print("; delta " + delta);
        print("; window height " + height);
        println("; scalefactor " + scalefactor);

      background(255); // clear former graph
      // Draw the graph
      stroke(100);
      for (int i=0; i < data.length-1; i++) {
        int datanorm= (int) ((data[i]-datamin)*scalefactor);
        line(xanf+2*i, height, xanf+2*i, height-datanorm); // each value is drawn two pixels wide
        line(xanf+2*i+1, height, xanf+2*i+1, height-datanorm);
        }
      }

    stroke(0);
    textSize(12);  // Set text size
    fill(0);

 // display test wavelengths
    if(key_t) {
      int xcoord=scale(test1_nm, from_nm, to_nm, 1, 2*rowend);
      line(xcoord,height,xcoord,0);
      xcoord=scale(test2_nm, from_nm, to_nm, 1, 2*rowend);
      line(xcoord,height,xcoord,0);
      line(xanf+1,0,xanf+1,height); // quer ueber die darstellung von oben bis unten eine linie fuer min wellenlaenge
      line(xanf+2*rowend-1,0,xanf+2*rowend-1,height); // quer ueber die darstellung von oben bis unten eine linie fuer max wellenlaenge
      }

// display scale
 if(key_s) {
    for (int i=30; i <= 100; i++) { // 30..100
       int xcoord=scale(i*10, from_nm, to_nm, 1, 2*rowend);
        line(xcoord,height,xcoord,height-5);  // draw short lines at bottom every 10 nm
      }
      for (int i=3; i <= 10; i++) { // 3..10
       int xcoord=scale(i*100+50, from_nm, to_nm, 1, 2*rowend);
        line(xcoord,height,xcoord,height-10);  // draw medium lines at bottom at every x50 nm
     }
    for (int i=3; i <= 10; i++) { // 3..10
       int xcoord=scale(i*100, from_nm, to_nm, 1, 2*rowend);
        line(xcoord,height,xcoord,height-15);  // draw long lines at bottom every 100 nm
        text(i*100, xcoord-10,height-20);
      }
      int xcoord=scale(850, from_nm, to_nm, 1, 2*rowend);
      text("nm",xcoord-10,height-15);

      xcoord=scale(750, from_nm, to_nm, 1, 2*rowend);
      text("www.spectro.example",xcoord,15);
  // message on output window
      text("ADCmax "+datamax,10,15);
      text("ADCmin "+datamin,10,30);
      if(warning!="ok") text(warning,10,45);
    }

  // display help menu
  if(key_h) {
    int xcoord=scale(750, from_nm, to_nm, 1, 2*rowend);
    text("h: help-menue on/off", xcoord, 40);
    text("a: moving average", xcoord, 55);
    text("t: test-marker", xcoord, 70);
    text("s: scale", xcoord, 85);
    text("d: debug to console", xcoord, 100);
  }

}

public void draw() {
  if ( USB.available() > 0) {
    // A frame from the ProMicro ends with '@'. Nothing is parsed until the terminator has arrived.
    ustr=USB.readStringUntil('@');
    if (ustr != null) {
      // Eine Zeile der Daten in den Array "data" schreiben.
      // Entferne die Kommas ", \r\n" und konvertiere die
              // Daten zu Ganzzahlen
      data = PApplet.parseInt(split(ustr, ",\r\n")); // string to int

      // Index 0 is never averaged. The bound check keeps a longer frame from writing past hma.
      for (int i=1; i< data.length; i++)
       if (i < data.length && i < hma.length) {
        hma[i]=old*hma[i]+current*data[i];
        if(key_d) print(i + "_" + data[i] + "_" + (int) hma[i] + "; ");
        }
      print("\ndata.length was " + (data.length-1) + "; form: i_data_hma;\n");
  // i, data, moving average

      plotdata(); // graphisch darstellen

      //Send character to ProMicro
     println("Automatic Gain Control value sent to ProMicro: " + agc);
     USB.write(agc);  

    //Read what comes from ProMicro
    if ( USB.available() > 0) {
    String rest = USB.readString();
    print("ProMicros answer is: ");
    print(rest);
    warning="ok";
    String[] warnme = match(rest, "INTEGTIME(.*?)max");
    if(warnme != null) warning="increase light!";
     // This test runs after the "max" test, so a reply matching both patterns leaves "reduce
     // light!".
     warnme = match(rest, "INTEGTIME(.*?)min");
    if(warnme != null) warning="reduce light!";
    }

  }
}
}

public void settings() {
  // set the window size:
  size(576, 300);
}

 static public void main(String[] passedArgs) {
    // The sketch name passed to PApplet.main must equal this class name.
    String[] appletArgs = new String[] { "Spectrometer_C12880MA" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
