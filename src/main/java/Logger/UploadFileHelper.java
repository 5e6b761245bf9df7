/*
 * Builds a multipart/form-data request body and sends it by HTTP POST. The constructor reads each
 * existing file and every text field into boundary-delimited parts. It joins them with the closing
 * boundary into one byte array and records whether any file was read. UploadData posts that array
 * only if a file was read, and reports success only when the response body is "ok" in any letter
 * case. close drops the buffered body, so call it only after UploadData.
 */
package Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class UploadFileHelper {
  /**
   * 超时为30s
   */
  private final int _timeOut = 30000;
  private final String _encoding = "UTF-8";
  private String _contentType = "application/octet-stream";
  /**
   * The boundary is ten dashes followed by a hex number derived from the current time in
   * milliseconds with fixed constants; it marks where each part starts and ends.
   */
  private String _strBoundary =
      "----------"
          + Long.toHexString(
          System.currentTimeMillis() * 10000 + 621356256000000000L);
  private byte[] _uploadBytes;
  private boolean _readedFile;

  /**
   * 初始化.
   *
   * @param uploadFields    上传文本字段
   * @param uploadFileInfos 上传文件字段
   * @param contentType     内容类型
   */
  public UploadFileHelper(
      HashMap<String, String> uploadFields,
      HashMap<String, File> uploadFileInfos,
      String contentType) {
    _uploadBytes = new byte[0];
    _readedFile = false;
    _contentType = contentType;

    AssemblyBytesArray(uploadFields, uploadFileInfos);
  }

  /**
   * 组装字节数组
   *
   * @param fields    文本域
   * @param fileInfos 文件域
   */
  private void AssemblyBytesArray(
      HashMap<String, String> fields, HashMap<String, File> fileInfos) {
    // A raw list holding each part as a byte[]; JoinBytes casts the elements back.
    ArrayList bytesArray = new ArrayList();
    FileInputStream input = null;

    try {
      // 读取文件
      for (Map.Entry<String, File> entry : fileInfos.entrySet()) {
        File file = entry.getValue();
        byte[] fileBytes;
        // Missing files are skipped without notice; if none exist, UploadData refuses to send.
        if (file.exists()) {
          input = new FileInputStream(file);
          fileBytes = new byte[input.available()];
          input.read(fileBytes);
          input.close();

          bytesArray.add(CreateFieldData(entry.getKey(), file.getName(), fileBytes));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Only file parts are in the list at this point, so the flag means at least one file was read;
    // text fields alone never make an upload possible.
    _readedFile = bytesArray.size() > 0;

    // 读取文本域
    for (Map.Entry<String, String> field : fields.entrySet()) {
      bytesArray.add(CreateFieldData(field.getKey(), field.getValue()));
    }

    // The body is file parts first, then text fields, then the closing boundary; for example, one
    // file and two fields give four chunks joined in that order.
    _uploadBytes = JoinBytes(bytesArray);
  }

  /**
   * 拼接字节数组
   */
  private byte[] JoinBytes(ArrayList byteArrays) {
    int length = 0;
    int readLength = 0;
    String endBoundaryStr = "--" + _strBoundary + "--\r\n";
    byte[] endBoundaryBytes = new byte[0];
    try {
      endBoundaryBytes = endBoundaryStr.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    byte[] temp;

    byteArrays.add(endBoundaryBytes);

    // Two passes: the first sums lengths to size the result exactly, the second copies each chunk
    // at a running offset. For example, chunks of 120, 40 and 16 bytes give a 176-byte array with
    // copies at offsets 0, 120 and 160.
    for (int i = 0; i < byteArrays.size(); i++) {
      temp = (byte[]) byteArrays.get(i);
      length += temp.length;
    }

    byte[] bytes = new byte[length];
    for (int i = 0; i < byteArrays.size(); i++) {
      temp = (byte[]) byteArrays.get(i);
      System.arraycopy(temp, 0, bytes, readLength, temp.length);
      readLength += temp.length;
    }

    return bytes;
  }

  /**
   * 上传数据
   */
  public boolean UploadData(String uploadUrl, StringBuilder errorStr) {
    if (!_readedFile) {
      errorStr.append("FileNotExist");
      return false;
    }

    boolean result = true;
    DataOutputStream postStream = null;
    BufferedReader responStream = null;
    URL realUrl = null;
    HttpURLConnection conn = null;

    try {
      realUrl = new URL(uploadUrl);
      conn = (HttpURLConnection) realUrl.openConnection();
      // POST方法
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      // 超时30s
      conn.setConnectTimeout(_timeOut);
      conn.setReadTimeout(_timeOut);
      conn.setUseCaches(false);
      // 设置请求头的基本信息
      conn.setRequestProperty("Content-Length", "" + _uploadBytes.length);
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
      conn.setRequestProperty("Content-Type", ContentType(_strBoundary));

      postStream = new DataOutputStream(conn.getOutputStream());

      postStream.write(_uploadBytes, 0, _uploadBytes.length);
      postStream.flush();
      postStream.close();

      // 读取响应
      responStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      while ((line = responStream.readLine()) != null) {
        errorStr.append(line);
      }
      responStream.close();

      if (!errorStr.toString().toLowerCase().equals("ok")) {
        result = false;
      }
    } catch (Exception ex) {
      errorStr.append(ex.getMessage());
      result = false;
    } finally {
      // The streams are closed again here so they are released when an exception skipped the
      // closes above.
      try {
        if (postStream != null)
          postStream.close();

        if (responStream != null)
          responStream.close();
      } catch (IOException e) {
        errorStr.append(e.getMessage());
        result = false;
      }
    }

    return result;
  }

  /**
   * 创建文件参数
   */
  private byte[] CreateFieldData(String fieldName, String filename, byte[] fileBytes) {
    // A file part is a boundary line, a disposition header naming the field and file, a
    // content-type header, a blank line, the raw bytes, then CRLF.
    String strPostHeader = "--" + _strBoundary + "\r\n" +
        "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename +
        "\"\r\n" +
        "Content-Type:" + _contentType + "\r\n\r\n";

    byte[] postHeaderBytes = new byte[0];
    byte[] fieldDataBytes = new byte[0];
    try {
      postHeaderBytes = strPostHeader.getBytes(_encoding);
      byte[] strPostEndBytes = "\r\n".getBytes(_encoding);

      fieldDataBytes = new byte[postHeaderBytes.length + fileBytes.length + strPostEndBytes.length];

      System.arraycopy(postHeaderBytes, 0, fieldDataBytes, 0, postHeaderBytes.length);
      System.arraycopy(
          fileBytes, 0, fieldDataBytes, postHeaderBytes.length, fileBytes.length);
      System.arraycopy(
          strPostEndBytes,
          0,
          fieldDataBytes,
          postHeaderBytes.length + fileBytes.length,
          strPostEndBytes.length);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return fieldDataBytes;
  }

  /**
   * 创建文本参数
   */
  private byte[] CreateFieldData(String fieldName, String fieldValue) {
    // A text part is a boundary line, a disposition header, a blank line, the value and CRLF. For
    // example, field a with value 1 gives the boundary line, the header naming a, an empty line,
    // then 1.
    String strPostText =
        String.format(
            "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
            _strBoundary, fieldName, fieldValue);

    byte[] postTextBytes = new byte[0];
    try {
      postTextBytes = strPostText.getBytes(_encoding);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return postTextBytes;
  }

  /**
   * 内容类型
   */
  private String ContentType(String strBoundary) {
    return String.format("multipart/form-data; boundary=%s", strBoundary);
  }

  protected void close() {
    _uploadBytes = null;
  }
}
