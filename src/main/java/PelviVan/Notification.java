package PelviVan;

import javafx.scene.control.Label;

//Class that helps handle the notificationPanel in java
public class Notification {
    
    //notificationPanel
    private Label notificationBox;
    
    //constructor sets the notificationPanel and enables wrapping
    public Notification(Label notificationBox) {
        this.notificationBox = notificationBox;
        notificationBox.setWrapText(true);
    }
    
    //clears the notificationPanel
    public void clear(){
        notificationBox.setText("");
        notificationBox.setStyle("");
    }
    
    //automatic way to add a new message
    public void setTextAuto(String title, String contents){        
        // Only the first message after a clear gets the title and border. For example,
        // ("Error","a") then ("Error","b") shows "Error: a\nb".
        if (notificationBox.getText().equals("")){
            notificationBox.setText(title + ": " + contents);
            notificationBox.setStyle("-fx-border-style: solid; ");            
        } else {
            notificationBox.setText(notificationBox.getText() + "\n" + contents);
        }
    }
    
    //you can add title and text and overwrite the currently displayed message with this
    public void setText(String title, String contents){        
        // Replaces any earlier messages instead of adding to them.
        notificationBox.setText(title + ": " + contents);
        notificationBox.setStyle("-fx-border-style: solid; ");            
    }
    
    //add this message to the previous messages provided there already are some
    public void appendText(String contents){        
        // On an empty box this leaves a leading newline and adds no border.
        notificationBox.setText(notificationBox.getText() + "\n" + contents);
    }
}
