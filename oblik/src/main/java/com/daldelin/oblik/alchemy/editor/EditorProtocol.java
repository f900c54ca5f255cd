/*
 * Decodes inbound editor packets, reassembles responses that arrive split into base64 chunks, and
 * encodes outgoing requests. Each inbound packet is size-checked, depth-checked, parsed,
 * version-checked and then offered to a gate. Ordinary envelopes return at once, while chunks are
 * stored per transfer id until every part has arrived. The joined message is then parsed and
 * checked against the chunks' session before the gate sees it. Partial transfers are the only
 * state kept between calls, and they expire once now has moved more than TTL past their first
 * part.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EditorProtocol {
    public static final int MAX_PACKET=28_000, MAX_REQUEST=30_000, MAX_MESSAGE=2_097_152, MAX_PARTS=128;
    private static final long TTL=15_000L;

    /**
     * Returning false drops the envelope, and accept then returns null.
     */
    @FunctionalInterface public interface EnvelopeGate { boolean accept(JsonObject envelope) throws IOException; }

    private static final class Transfer {
        /**
         * since is the now of the first part and is used for expiry; bytes is the running total of
         * the stored part lengths.
         */
        final String session; final int count; final byte[][] parts; final long since; int bytes;
        Transfer(String session, int count, long now){this.session=session;this.count=count;parts=new byte[count][];since=now;}
    }

    private final Map<String,Transfer> transfers=new LinkedHashMap<>();

    public void clear(){transfers.clear();}
    public void forgetSession(String session){transfers.entrySet().removeIf(entry->entry.getValue().session.equals(session));}
    int pendingTransfers(){return transfers.size();}
    /**
     * null from either overload means there is nothing to deliver: a gated-out envelope, an
     * incomplete transfer or a repeated part.
     */
    public JsonObject accept(byte[] bytes,long now) throws IOException{return accept(bytes,now,envelope->true);}

    public JsonObject accept(byte[] bytes,long now,EnvelopeGate gate) throws IOException{
        // Packets under 2 bytes or over MAX_PACKET are refused before any decoding.
        if(bytes.length<2||bytes.length>MAX_PACKET)throw new IOException("Размер пакета редактора превышен");
        JsonObject envelope=decode(bytes);
        if(EditorJson.number(envelope,"v",-1L)!=1L)throw new IOException("Неподдерживаемая версия редактора");
        if(!gate.accept(envelope))return null;
        if(!EditorJson.text(envelope,"type","").equals("chunk"))return envelope;
        // Expiry is only checked when a chunk arrives, so stale transfers remain until the next
        // chunk, clear or forgetSession.
        transfers.entrySet().removeIf(entry->now-entry.getValue().since>TTL);
        String session=canonicalUuid(EditorJson.text(envelope,"session","")), id=canonicalUuid(EditorJson.text(envelope,"transferId",""));
        int count=(int)EditorJson.number(envelope,"parts",-1L), index=(int)EditorJson.number(envelope,"part",-1L);
        if(count<1||count>MAX_PARTS||index<0||index>=count) throw new IOException("Некорректная часть ответа");
        Transfer transfer=transfers.get(id);
        // At most 4 transfers may be pending; a chunk with a fifth distinct id is refused rather
        // than evicting an older transfer.
        if(transfer==null){ if(transfers.size()>=4)throw new IOException("Слишком много незавершённых ответов");
            transfer=new Transfer(session,count,now); transfers.put(id,transfer);}
        // Every later part must repeat the count and session of the part that opened the transfer.
        if(transfer.count!=count||!transfer.session.equals(session)) throw new IOException("Конфликт частей ответа");
        byte[] data;
        try{data=Base64.getDecoder().decode(EditorJson.text(envelope,"data",""));}
        catch(IllegalArgumentException error){throw new IOException("Повреждённая часть ответа",error);}
        if(data.length>18_000)throw new IOException("Часть ответа слишком велика");
        // An identical resend of a part is ignored; a different payload for the same index is an
        // error.
        if(transfer.parts[index]!=null){ if(Arrays.equals(data,transfer.parts[index]))return null;
            throw new IOException("Противоречащие части ответа"); }
        transfer.parts[index]=data; transfer.bytes+=data.length;
        if(transfer.bytes>MAX_MESSAGE)throw new IOException("Ответ редактора слишком велик");
        // The transfer stays pending while any slot is empty. Once complete, the parts are joined
        // in index order, not arrival order.
        for(byte[] part:transfer.parts)if(part==null)return null;
        byte[] all=new byte[transfer.bytes]; int offset=0;
        for(byte[] part:transfer.parts){System.arraycopy(part,0,all,offset,part.length);offset+=part.length;}
        transfers.remove(id); JsonObject complete=decode(all);
        // The joined message must itself be version 1, carry the chunks' session and not be
        // another chunk, so chunks cannot nest.
        if(EditorJson.number(complete,"v",-1L)!=1L||!session.equals(EditorJson.text(complete,"session",""))
                ||EditorJson.text(complete,"type","").equals("chunk"))
            throw new IOException("Ответ относится к другой сессии");
        return gate.accept(complete) ? complete : null;
    }

    private static JsonObject decode(byte[] bytes)throws IOException{
        String text=new String(bytes,StandardCharsets.UTF_8);
        // Грубая проверка глубины вложенности до разбора JSON.
        int depth=0;boolean string=false,escaped=false;
        // Brackets inside strings, including after escaped quotes, are not counted; more than 32
        // open levels at any point fails before the parser runs.
        for(int index=0;index<text.length();index++){char character=text.charAt(index);
            if(string){if(escaped)escaped=false;else if(character=='\\')escaped=true;else if(character=='"')string=false;}
            else if(character=='"')string=true;
            else if(character=='{'||character=='['){if(++depth>32)throw new IOException("Слишком глубокий JSON");}
            else if(character=='}'||character==']')depth--;}
        // Valid JSON that is not an object, such as an array or a number, is rejected as well.
        try{JsonElement element=JsonParser.parseString(text);
            if(!element.isJsonObject())throw new IOException("Ожидался объект редактора");
            return element.getAsJsonObject();}
        catch(JsonParseException error){throw new IOException("Повреждённый JSON редактора",error);}
    }

    public static byte[] request(String session,String op,String requestId,long revision,JsonObject payload)
            throws IOException{
        // The returned session value is discarded, so the call serves only to throw on a bad
        // session. requestId may hold 1 to 64 letters, digits, underscores or hyphens.
        canonicalUuid(session); if(!requestId.matches("[A-Za-z0-9_-]{1,64}"))
            throw new IOException("Некорректный requestId");
        JsonObject request=EditorJson.of("v",1,"op",op,"requestId",requestId,"session",session,"payload",payload);
        // A negative revision leaves expectedRevision out of the request.
        if(revision>=0)request.addProperty("expectedRevision",revision);
        byte[] bytes=request.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to the serialized UTF-8 bytes, payload included.
        if(bytes.length>MAX_REQUEST)throw new IOException("Форма слишком велика для сохранения");
        return bytes;
    }

    public static String canonicalUuid(String value) throws IOException{
        // Accepts only the exact form that UUID.toString produces, lowercase with full hyphen
        // groups. Uppercase input that fromString would parse is therefore rejected.
        try{if(!UUID.fromString(value).toString().equals(value))throw new IllegalArgumentException();return value;}
        catch(IllegalArgumentException error){throw new IOException("Некорректная сессия редактора");}
    }
}
