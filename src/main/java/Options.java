/*
 * Holds the settings screen, persistence of answers and settings, SMS activation, and record-store
 * and manifest helpers. drawSettings paints five rows (font size, image size, soft keys, help
 * mode, reset results), highlighting the row at menuIndex. handleSettingsKey changes those values
 * or leaves the screen by setting GameCanvas.state to 2 with a page name. saveSettings and
 * loadSettings convert the 800 answer states and four settings to and from one digit-character
 * string, stored through accessRecordStore. activate sends device details by SMS and, on success,
 * records buildActivationKey's result in a separate store.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Options
{
    /**
     * Two-character application code that prefixes every activation key.
     */
    public static String appCode = "02";
    public static String partnerId = "00";

// меню опций (настроек)
    private static int menuIndex = 0;
    public static int fontSize = 0;
    public static int imageSize = 0;
    public static int softKeys = 1;

    public static void drawSettings( Graphics g )
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont( font );
        g.setColor(8, 8, 200);
        int highlightColor = g.getColor();
        g.setColor(136, 187, 221);
        int arrowColor = g.getColor();
        g.setColor(8, 8, 8);
        int textColor = g.getColor();
        int y;

        // Only the upper bound is enforced here, because handleSettingsKey increments menuIndex on
        // "down" with no limit.
        if(menuIndex > 4)menuIndex = 4;

        // выбор размера шрифта
        int x = GameCanvas.layout[0] + 8;
        y = 4;
        y += font.getHeight();

        g.setColor( textColor );
        if( menuIndex == 0 )
            g.setColor( highlightColor );

        g.drawString("Шрифт:", x, y, g.TOP | g.LEFT);

        x += font.stringWidth( "Шрифт:" ) + 8;

                y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x, y, x + 3, y - 2);
        g.drawLine(x, y, x + 3, y + 2);

        g.drawLine(x + 3, y - 2, x + 3, y + 2);

        x += 8;

                // y is reset to the row's text top; it was moved to mid-line only so the arrow
                // could be drawn centred.
                y = 4;
                y += font.getHeight();

        g.setColor( textColor );
        // fontSize ranges over -1..1, so exactly one of the three labels is drawn.
        switch( fontSize )
        {
            case -1:
                g.drawString("меньше", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "меньше" ) + 3;
                break;
            case 0:
                g.drawString("нормал.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "нормал." ) + 3;
                break;
            case 1:
                g.drawString("больше", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "больше" ) + 3;
                break;
        }

                y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x + 3, y, x, y - 2);
        g.drawLine(x + 3, y, x, y + 2);

        g.drawLine(x, y - 2, x, y + 2);

        y = 4;
        y += font.getHeight();
        y += font.getHeight();

        // выбор размера картинок
        x = GameCanvas.layout[0] + 8;

        g.setColor( textColor );
        if( menuIndex == 1 )
            g.setColor( highlightColor );

        g.drawString("Картин.:", x, y, g.TOP | g.LEFT);

        x += font.stringWidth( "Картин.:" ) + 8;

                y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x, y, x + 3, y - 2);
        g.drawLine(x, y, x + 3, y + 2);

        g.drawLine(x + 3, y - 2, x + 3, y + 2);

        x += 8;

        y = 4;
        y += font.getHeight();
        y += font.getHeight();

        g.setColor( textColor );
        switch( imageSize )
        {
            case 0:
                g.drawString("норм.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "норм." ) + 3;
                break;
            case 1:
                g.drawString("макс.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "макс." ) + 3;
                break;
        }

        y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x + 3, y, x, y - 2);
        g.drawLine(x + 3, y, x, y + 2);

        g.drawLine(x, y - 2, x, y + 2);

        y = 4;
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();

        // переключатель "Д.Кнопки"
        x = GameCanvas.layout[0] + 8;

        g.setColor( textColor );
        if( menuIndex == 2 )
            g.setColor( highlightColor );

        g.drawString("Д.Кнопки:", x, y, g.TOP | g.LEFT);

        x += font.stringWidth( "Д.Кнопки:" ) + 8;

                y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x, y, x + 3, y - 2);
        g.drawLine(x, y, x + 3, y + 2);

        g.drawLine(x + 3, y - 2, x + 3, y + 2);

        x += 8;

        y = 4;
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();

        g.setColor( textColor );
        switch( softKeys )
        {
            case 0:
                g.drawString("откл.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "откл." ) + 3;
                break;
            case 1:
                g.drawString("вкл.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "вкл." ) + 3;
                break;
        }

        y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x + 3, y, x, y - 2);
        g.drawLine(x + 3, y, x, y + 2);

        g.drawLine(x, y - 2, x, y + 2);

        y = 4;
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();

        // выбор режима помощи
        x = GameCanvas.layout[0] + 8;

        g.setColor( textColor );
        if( menuIndex == 3 )
            g.setColor( highlightColor );

        g.drawString("Помощь:", x, y, g.TOP | g.LEFT);

        x += font.stringWidth( "Помощь:" ) + 8;

                y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x, y, x + 3, y - 2);
        g.drawLine(x, y, x + 3, y + 2);

        g.drawLine(x + 3, y - 2, x + 3, y + 2);

        x += 8;

        y = 4;
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();

        g.setColor( textColor );
        switch( TopicQuiz.helpMode )
        {
            case 0:
                g.drawString("откл.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "откл." ) + 3;
                break;
            case 1:
                g.drawString("вкл.", x, y, g.TOP | g.LEFT);
                x += font.stringWidth( "вкл." ) + 3;
                break;
        }

        y += font.getHeight() / 2;
// нарисовать стрелочку
        g.setColor( arrowColor );
        g.drawLine(x + 3, y, x, y - 2);
        g.drawLine(x + 3, y, x, y + 2);

        g.drawLine(x, y - 2, x, y + 2);

        y = 4;
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();
        y += font.getHeight();

        // Обнуление результатов
        x = GameCanvas.layout[0] + 8;

        g.setColor( textColor );

        if( menuIndex == 4 )
            g.setColor( highlightColor );

        g.drawString("Обнулить результат", x, y, g.TOP | g.LEFT);
        }

    // обработка кнопок в настройках
        public static void handleSettingsKey( int key )
                    {
        // вверх
        if( key == -1 )
        {
            // Rows are 0 font size, 1 image size, 2 soft keys, 3 help mode and 4 reset.
            menuIndex--;
            if(menuIndex < 0)menuIndex = 0;
        }
        // вниз
        if( key == -2 )
        {
            menuIndex++;
        }
        // влево
        if( key == -3 )
        {
            switch( menuIndex )
            {
                case 0:
                    fontSize--;
                    if(fontSize < -1) fontSize = -1;
                        // A font size change re-lays out the page stored at history[0], with its
                        // two extra values, so text metrics match the new size.
                        PageManager.layoutPage(PageManager.loadPageText(PageManager.history[0][0]), PageManager.history[0][1], PageManager.history[0][2]);
                    break;
                case 1:
                    imageSize--;
                    // The two-valued settings wrap around, but fontSize stops at its ends: left at
                    // -1 stays -1.
                    if(imageSize < 0) imageSize = 1;
                    break;
                case 2:
                    softKeys--;
                    if(softKeys < 0) softKeys = 1;
                    break;
                case 3:
                    TopicQuiz.helpMode--;
                    if(TopicQuiz.helpMode < 0) TopicQuiz.helpMode = 1;
                    break;
            }
        }
        // вправо
        if( key == -4 )
        {
            switch( menuIndex )
            {
                case 0:
                    fontSize++;
                    if(fontSize > 1) fontSize = 1;
                        PageManager.layoutPage(PageManager.loadPageText(PageManager.history[0][0]), PageManager.history[0][1], PageManager.history[0][2]);
                    break;
                case 1:
                    imageSize++;
                    if(imageSize > 1) imageSize = 0;
                    break;
                case 2:
                    softKeys++;
                    if(softKeys > 1) softKeys = 0;
                    break;
                case 3:
                    TopicQuiz.helpMode++;
                    if(TopicQuiz.helpMode > 1) TopicQuiz.helpMode = 0;
                    break;
            }
        }

        // On the reset row, select or OK zeroes all 800 answer states before leaving.
        if(( key == -5 ) || ( key == -7))
        {
            if(menuIndex == 4)
            {
                for (int i = 0; i < 800; i++) {
                    TopicQuiz.answerStates[i] = 0;
                }
                GameCanvas.currentPageName = PageManager.getPageName(GameCanvas.activationState);
            GameCanvas.state = 2;
            }
        }
        // Any select or OK leaves the settings screen for the page chosen by activationState,
        // whatever row is highlighted.
        if(( key == -5 ) || ( key == -7))
        {
            GameCanvas.currentPageName = PageManager.getPageName(GameCanvas.activationState);
            GameCanvas.state = 2;
        }

        // -6 opens the settings help page instead.
        if( key == -6 )
        {
            GameCanvas.currentPageName = "sethlp";
            GameCanvas.state = 2;
        }
    }

    public static void loadSettings()
    {
        String buffer;
        // Up to 806 bytes are read: 800 answer digits and four setting digits, plus headroom.
        buffer = accessRecordStore("setting", "", 0, 800 + 4 + 2);
        buffer = buffer.intern();

        char ch[] = buffer.toCharArray();

        // A result of four characters or fewer (such as an empty record) resets all answers. A
        // longer "ERR:..." result leaves them unchanged.
        if( buffer.length() > 4 )
        {
          // Interning both sides makes this reference comparison behave like a string equality
          // check against the literal.
          if( buffer.substring( 0, 4 ).intern() != "ERR:" )
          {
            // Only a record longer than 800 characters is decoded; a shorter one leaves every
            // value untouched.
            if( ch.length > 800 )
            {
              for( int i = 0; i < 800; i++ )
              {
                TopicQuiz.answerStates[ i ] = (short)(ch[ i ] - '0');
              }

              // Each setting is stored as '0' + value, so subtracting '0' restores it. Example:
              // fontSize -1 was saved as '/', and '/' - '0' gives -1.
              softKeys = ch[ 800 ] - '0';
              fontSize = ch[ 800 + 1 ] - '0';
              imageSize = ch[ 800 + 2 ] - '0';
              TopicQuiz.helpMode = ch[ 800 + 3 ] - '0';
            }
          }
        }else
        {
          for( int i = 0; i < 800; i++ )
          {
            TopicQuiz.answerStates[ i ] = 0;
          }
        }
    }

    public static void saveSettings()
    {
        StringBuffer buffer = new StringBuffer();

        for( int i = 0; i < 800; i++ )
        {
          // Answer states are clamped to 0..3 so each fits in one digit character.
          if( TopicQuiz.answerStates[ i ] < 0 ) TopicQuiz.answerStates[ i ] = 0;
          if( TopicQuiz.answerStates[ i ] > 3 ) TopicQuiz.answerStates[ i ] = 3;

          buffer.append( (char)( (byte)'0' + TopicQuiz.answerStates[ i ] ) );
        }

        // The order softKeys, fontSize, imageSize, helpMode must match the positions 800..803 that
        // loadSettings reads.
        buffer.append( (char)( (byte)'0' + softKeys) );
        buffer.append( (char)( (byte)'0' + fontSize) );
        buffer.append( (char)( (byte)'0' + imageSize) );
        buffer.append( (char)( (byte)'0' + TopicQuiz.helpMode) );

        // A write deletes and recreates the store, so it only ever holds this one record.
        accessRecordStore("setting", buffer.toString(), 1, 800 + 4 + 2);
        buffer.setLength( 0 );
    }

// отправить код активации по sms

    public static void activate( String phone )
    {
        // строит код активации для приложения и устройства пользователя
        if( sendSms( phone.substring( 0, phone.indexOf(":") ), phone.substring( phone.indexOf(":") + 1 ) + ":" + partnerId + ":" + Integer.toString(GameCanvas.width) + "X" + Integer.toString(GameCanvas.height) + ":" + buildActivationKey(Options.appCode).substring(2) ) )
        {
            // The full key, including the app-code prefix, is saved so activation persists across
            // runs.
            accessRecordStore( "activation", buildActivationKey(Options.appCode), 1, 48);
            // Активация прошла положительно
            for( int i  = 0; i < 8; i++ )
            {
               // Setting the first field of all eight history entries to 1 marks the saved pages
               // as reachable after activation.
               PageManager.history[ i ][ 0 ] = 1;
            }
            GameCanvas.activationState = 1;
            GameCanvas.currentPageName = "act_ok";
            GameCanvas.state = 2;
        } else
        {
            // sms не отправлено
            GameCanvas.currentPageName = "act_er";
            GameCanvas.state = 2;
        }
    }

// отправить sms сообщение
    private static boolean sendSms(String address, String message)
    {
        MessageConnection c = null;

        try
        {
          // The address is the part of the phone argument before the first ':'. The message starts
          // with the part after it, followed by partnerId, screen WxH and the key without its app
          // code.
          String url = "sms://" + address;
          c = (MessageConnection)Connector.open( url );

          TextMessage textMessage = (TextMessage)c.newMessage(c.TEXT_MESSAGE);
          textMessage.setPayloadText( message );

          c.send(textMessage);

          // The finally block closes the connection again; any exception from that second close is
          // swallowed.
          c.close();        

          return true;

        } catch (Exception e)
        {
          // Any failure while opening or sending reports false, so activate shows the error page.
          return false;
        } finally
        {
          try
          {
            if (c != null) c.close();
          } catch (Exception e) {}
        }
    }

//////////////////////////////////////////////////////////////////////////
// MISC
//////////////////////////////////////////////////////////////////////////

// доступ к локальным хранилищам данных
    public static String accessRecordStore( String storeName, String data, int operation, int maxDataLength )
    {
        RecordStore store = null;
        String result = "";

        byte[] buf = data.getBytes();

        // Operation 1 writes and first deletes the whole store, so the store never holds more than
        // one record. Operation 0 reads.
        if( operation == 1 )
        {
          // просто очистить хранилище предварительно
          try
          {
            RecordStore.deleteRecordStore( storeName );
          } catch ( Exception e ){}
        }

        try
        {
          // The store is created if absent. The result is "OK" only if opening succeeds, and every
          // later step checks for that exact value.
          store = RecordStore.openRecordStore( storeName, true );
          // открытие хранилища
          result = "OK";
        }catch( RecordStoreNotFoundException rsfe )
        {
          result = "ERR:NORMS";
        }catch( RecordStoreException rse )
        {
          result = "ERR:OPEN";
        }

        // проверка на взлом активации
        if( readManifestValue("MIDlet-2:").intern() != "" )
        {
          // A non-empty MIDlet-2 manifest entry overrides "OK", so neither the read nor the write
          // below runs.
          result = "ERR:CRACK";
        }

        if( operation == 0 && result.intern() == "OK" )
        {
            byte[] rec = new byte[ maxDataLength ];

            try
            {
                // The last record ID is taken as getNumRecords(). On an empty store that is 0,
                // which raises InvalidRecordIDException and yields "ERR:NOREC".
                int len = store.getRecord( store.getNumRecords(),
                                           rec, 0);

                result = "";

                for( int i = 0; i < len; i++ )
                {
                    // Each byte becomes one char, which suits the ASCII digit strings saved by
                    // saveSettings.
                    result = result + (char)rec[ i ];
                }
            }catch( ArrayIndexOutOfBoundsException aioobe )
            {
                // указанный размер буфера недостаточен для получения данных
                result = "ERR:LEN>" + Integer.toString( maxDataLength );
            }catch( InvalidRecordIDException ride )
            {
                // в RMS нет записей
                result = "ERR:NOREC";
            }catch(RecordStoreException rse )
            {
                result = "ERR:*";
            }
        }

        // A successful write returns "OK:SAVE" rather than the data. Callers tell results apart
        // only by these "OK"/"ERR:" prefixes.
        if( operation == 1 && result.intern() == "OK")
        {
            try
            {
                store.addRecord(buf, 0, buf.length);
                result = "OK:SAVE";
            }catch( RecordStoreFullException rsfe )
            {
                result = "ERR:LEN";
            }catch( RecordStoreException rse )
            {
                result = "ERR:*";
            }
        }

        try
        {
            store.closeRecordStore();
        }catch(RecordStoreException rse )
        {
            result = "ERR:CLOSE";
        }

        // For a read, the result is the record text on success or an "ERR:" code; for a write it
        // is a status string.
        return result;
    }

    /**
     * Builds the app code followed by the uppercase letters and digits of the platform name,
     * capped at 40 characters. Example: app code "02" and platform "Ab-12x" give "02A12".
     */
    public static String buildActivationKey( String appCode )
    {
        StringBuffer key = new StringBuffer();

        // A one-character code is zero-padded so callers can always strip exactly two characters
        // with substring(2).
        if( appCode.length() == 1 )
            appCode = "0" + appCode;

        String s = System.getProperty("microedition.platform");

        char ch[] = s.toCharArray();

        for( int i = 0; i < s.length(); i++)
        {
            if( (ch[i] >= 'A') && (ch[i] <= 'Z') ||
                (ch[i] >= '0') && (ch[i] <= '9') )
                key.append(ch[i]);
        }

        s = key.toString();

        // Only the first 40 filtered characters are kept.
        if( s.length() > 40 )
            s = key.toString().substring( 0, 40 );

        // When nothing passes the filter, the key becomes appCode + "UNKNOWN", so substring(2)
        // yields "UNKNOWN".
        if( key.toString().length() == 0 )
            appCode = appCode + "UNKNOWN";

        return appCode + s;
    }

    // загрузка идентификатора партнера из ресурса
    public static void loadPartnerId()
    {
        StringBuffer str = new StringBuffer();
        int b;

            // The resource's bytes are taken one per character as the partner ID.
            DataInputStream tmp = new DataInputStream(Options.class.getResourceAsStream("/partner.id"));

        try
        {
            while ((b = tmp.read()) != -1)
                str.append((char)b);

            tmp.close();
            partnerId = str.toString();
            str.setLength(0);
        } catch (Exception e)
        {
            // Any exception while reading falls back to the default "00".
            partnerId = "00";
        }
    }

// чтение ключа из файла манифеста MIDlet suite
    public static String readManifestValue( String key )
    {
        String result = "";
        StringBuffer str = new StringBuffer();
        int b;

            // Scans the manifest line by line for the last line starting with key, compared
            // case-insensitively.
            DataInputStream tmp = new DataInputStream(Options.class.getResourceAsStream("/META-INF/MANIFEST.MF"));

        try
        {
            while ((b = tmp.read()) != -1)
            {
                if(b == '\n' || b == '\r')
                {
                    // Only lines strictly longer than the key can carry a value. A final line with
                    // no trailing newline is never checked.
                    if(str.toString().length() > key.length())
                    {
                        // The value skips one character after the key, typically the space after
                        // the colon, and is trimmed. Example: key "MIDlet-2:" and line "MIDlet-2:
                        // X" give "X".
                        if(str.toString().toUpperCase().substring(0, key.length()).intern() == key.toUpperCase().intern())
                            result = str.toString().substring( key.length() + 1 ).trim();
                    }

                    str.setLength(0);
                }else
                {
                    // байты 192..255 переводятся в кириллицу Unicode
                    b = (b >= 192 && b <= 255)? b + ( 1040 - 192 ) : b;
                    // Bytes 192..255 are shifted so 192 becomes 1040 (U+0410) and 255 becomes
                    // U+044F.
                    str.append((char)b);
                }
            }
        } catch (Exception e)
        {
            System.err.println( "ERROR in MANIFEST.MF " + e );
        }

        return result;
    }
}
