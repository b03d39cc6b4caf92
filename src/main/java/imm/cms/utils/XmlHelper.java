/*
 * Turns the XML text of schedules, programs and playlists into the cms info objects, each made
 * through its type's Builder. parseScheduleInfo reads the daily, schedule and default program
 * lists. parseProgramInfo reads a program's main settings and then every partition element,
 * handing each to a partition parser chosen by its type child. Partition parsers that meet a pl or
 * playlist reference load that file from playlistDir with FileHandler.loadText and pass its text
 * to parsePlaylistInfo, which builds one media entry per media_info element. File names from the
 * XML go through joinPath before being placed under a directory, and parse failures are logged
 * under one tag and reported as null.
 */
package imm.cms.utils;

import android.util.Log;

import imm.cms.config.SystemConfig;
import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.info.AtState;
import imm.cms.info.ButtonPartition;
import imm.cms.info.ImagePartitionInfo;
import imm.cms.info.InteractionPartition;
import imm.cms.info.LabelInfo;
import imm.cms.info.LabelPartitionInfo;
import imm.cms.info.MediaInfo;
import imm.cms.info.PartitionInfo;
import imm.cms.info.PdfMediaInfo;
import imm.cms.info.PdfPartition;
import imm.cms.info.PlaylistInfo;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssMediaInfo;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.StxtMediaInfo;
import imm.cms.info.StxtPartitionInfo;
import imm.cms.info.TablePartition;
import imm.cms.info.TimeMediaInfo;
import imm.cms.info.UrlInfo;
import imm.cms.info.UrlPartitionInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.utils.FileHandler;
import imm.utils.data.XmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only static parsers and no mutable state, so each call builds its own DocumentBuilder and
 * builders, and the methods can be called in any order.
 */
public class XmlHelper {

    /**
     * Log tag for every warning written when a schedule, program or playlist document cannot be
     * parsed.
     */
    private final static String TAG = "immsdk-xml";

    /**
     * Builds one schedule entry from a pg element by walking its direct children. Children with
     * other names, including the whitespace text nodes that the DOM reports as "#text", match no
     * branch and are ignored. It returns null as soon as a pgid or pgname child has empty text, so
     * such an entry never reaches create, and the caller passes that null on to the schedule
     * builder.
     */
    private static ScheduleInfo.Item parseScheduleItem(Element elem) {
        NodeList list = elem.getChildNodes();

        ScheduleInfo.Item.Builder builder = ScheduleInfo.Item.Builder.newInstance();
        // The date and both times are gathered first and combined only after the loop, because
        // date may come after stime or etime among the children. A missing child leaves its
        // variable at its initial value when the builder is called.
        String date = "", stime = "", etime = "";
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            if (item == null || item.getTextContent() == null)
                continue;

            if (item.getNodeName().equals("date")) {
                date = item.getTextContent();
            } else if (item.getNodeName().equals("stime")) {
                stime = item.getTextContent();
            } else if (item.getNodeName().equals("etime")) {
                etime = item.getTextContent();
            } else if (item.getNodeName().equals("pgid")) {
                // An empty pgid ends the parse with null. The check runs when the element is met,
                // so earlier children may already have been set on the builder that is then
                // dropped. A non-empty pgid loses its last four characters through
                // getIDFromFileName, so "15.xml" becomes program id "15".
                if (item.getTextContent().isEmpty())
                    return null;

                // @NOTE: get id from file name
                builder.setProgramID(getIDFromFileName(item.getTextContent()));
            } else if (item.getNodeName().equals("pgname")) {
                if (item.getTextContent().isEmpty())
                    return null;

                builder.setName(item.getTextContent());
            } else if (item.getNodeName().equals("order")) {
                builder.setOrder(item.getTextContent());
            }
        }

        // Both timestamps use the one date, paired with stime for the start and etime for the end.
        // The builder receives the raw strings and does the combining.
        builder.setStartDate(date, stime);
        builder.setEndDate(date, etime);
        return builder.create();
    }

    /**
     * Parses a whole schedule document. It returns null for null or empty input and for any parser
     * configuration, SAX or I/O failure, logging the exception. Other runtime exceptions are not
     * caught here and reach the caller.
     */
    public static ScheduleInfo parseScheduleInfo(String xmlString) {
        if (xmlString == null || xmlString.isEmpty())
            return null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(new StringReader(xmlString));
            Document doc = builder.parse(source);
            ScheduleInfo.Builder schedBuilder = ScheduleInfo.Builder.newInstance();

            // Each section is looked up as the first element with that name. getElementsByTagName
            // then collects pg elements at any depth below it, in document order, so nested pg
            // elements are picked up too. The cast to Element holds because that call returns only
            // elements.
            Element daily = XmlHandler.getFirstNode(doc, "daily");
            if (daily != null) {
                NodeList items = daily.getElementsByTagName("pg");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    // parseScheduleItem returns null for an entry with an empty pgid or pgname,
                    // and that null is passed to the builder unchanged.
                    schedBuilder.addDailyItem(parseScheduleItem(item));
                }
            }

            Element schedule = XmlHandler.getFirstNode(doc, "schedule");
            if (schedule != null) {
                NodeList items = schedule.getElementsByTagName("pg");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    schedBuilder.addScheduleItem(parseScheduleItem(item));
                }
            }

            Element dfault = XmlHandler.getFirstNode(doc, "default");
            if (dfault != null) {
                NodeList items = dfault.getElementsByTagName("pg");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    schedBuilder.addDefaultItem(parseScheduleItem(item));
                }
            }
            // A missing section adds no items to the builder, so a document with none of the three
            // still produces a ScheduleInfo rather than null.
            return schedBuilder.create();
        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "parseScheduleInfo(): " + pce.toString());
        } catch (SAXException sae) {
            Log.w(TAG, "parseScheduleInfo(): " + sae.toString());
        } catch (IOException ioe) {
            Log.w(TAG, "parseScheduleInfo(): " + ioe.toString());
        }
        return null;
    }

    /**
     * Removes the last four characters when the name has at least five, which drops a dot and a
     * three-letter extension: "1024.xml" gives "1024". Names of four characters or fewer come back
     * unchanged, so "a.mp" stays "a.mp". A null name throws NullPointerException.
     */
    public static String getIDFromFileName(String fileName) {
        return (fileName.length() >= 5) ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    /**
     * Joins a directory and a relative name with "/" after rejecting any name whose segments
     * include "..", splitting on both forward and back slashes. For example, "img/a.png" under
     * "/m" gives "/m/img/a.png", while "x/../y" or "x\..\y" throws IllegalArgumentException. That
     * exception is unchecked. In parseProgramInfo it ends the whole parse with null.
     * parsePlaylistInfo does not catch it, so it travels up to that method's caller.
     */
    private static String joinPath(String dir, String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals(".."))
                throw new IllegalArgumentException("invalid file name: " + name);
        }
        return dir + "/" + name;
    }

    /**
     * Parses a program document into a ProgramInfo whose id is fileName with its extension removed
     * by getIDFromFileName. Media paths are resolved under mediaDir and playlist files under
     * playlistDir. It returns null for null or empty xmlString, for a null mediaDir, and for any
     * exception raised during the parse, each logged under TAG. That includes runtime ones from
     * joinPath, from Integer.parseInt in playlist media, or from a null fileName.
     */
    public static ProgramInfo parseProgramInfo(AtState.DeliveryType delivery,
                                               String xmlString,
                                               String playlistDir,
                                               String mediaDir,
                                               String fileName) {

        if (xmlString == null || xmlString.isEmpty())
            return null;

        // mediaDir is checked up front because every bgmusic, bgimg, label, button and media file
        // path is built from it. playlistDir is passed on as given.
        if (mediaDir == null)
            return null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(new StringReader(xmlString));
            Document doc = builder.parse(source);
            // Merges adjacent text nodes so that the getTextContent calls below read each
            // element's text as one piece.
            doc.getDocumentElement().normalize();

            // The program id comes from the fileName argument, not from the XML, so "8.xml" gives
            // id "8".
            ProgramInfo.Builder pgBuilder = ProgramInfo.Builder.newInstance()
                    .setDelivery(delivery)
                    .setFileName(fileName)
                    .setProgramID(getIDFromFileName(fileName));

            // Only direct children of the first main element are read. A child whose combined
            // text, descendants included, is empty is skipped, so an empty res or table element
            // adds nothing.
            Element main = XmlHandler.getFirstNode(doc, "main");
            if (main != null) {
                NodeList list = main.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node item = list.item(i);
                    if (item == null || item.getTextContent() == null || item.getTextContent().isEmpty())
                        continue;

                    // Background music and image values are file names relative to mediaDir, so
                    // they pass through joinPath. A name with a ".." segment aborts the whole
                    // program parse.
                    if (item.getNodeName().equals("bgmusic")) {
                        pgBuilder.setBgMusic(joinPath(mediaDir, item.getTextContent()));

                    } else if (item.getNodeName().equals("bgcolor")) {
                        pgBuilder.setBgColor(item.getTextContent());

                    } else if (item.getNodeName().equals("bgimg")) {
                        pgBuilder.setBgImage(joinPath(mediaDir, item.getTextContent()));

                    } else if (item.getNodeName().equals("res")) {
                        // res holds the program geometry as x, y, w and h children. Each is handed
                        // over as text, and any conversion is left to the builder.
                        NodeList resList = item.getChildNodes();
                        for (int j = 0; j < resList.getLength(); j++) {
                            Node coord = resList.item(j);
                            if (coord == null || coord.getTextContent() == null)
                                continue;

                            if (coord.getNodeName().equals("x")) {
                                pgBuilder.setX(coord.getTextContent());
                            } else if (coord.getNodeName().equals("y")) {
                                pgBuilder.setY(coord.getTextContent());
                            } else if (coord.getNodeName().equals("w")) {
                                pgBuilder.setWidth(coord.getTextContent());
                            } else if (coord.getNodeName().equals("h")) {
                                pgBuilder.setHeight(coord.getTextContent());
                            }
                        }

                    } else if (item.getNodeName().equals("table")) {
                        // Each table element gets its own builder, so several tables stay
                        // independent. A table is kept only if the created Table reports isValid;
                        // an invalid one is dropped without any log entry.
                        NodeList tableList = item.getChildNodes();
                        ProgramInfo.Table.Builder tableBuilder = ProgramInfo.Table.Builder.newInstance();
                        for(int j = 0; j < tableList.getLength(); j++) {
                            Node tableElem = tableList.item(j);
                            if (tableElem == null || tableElem.getTextContent() == null)
                                continue;

                            if (tableElem.getNodeName().equals("name")) {
                                tableBuilder.setName(tableElem.getTextContent());
                            } else if (tableElem.getNodeName().equals("cellCount")) {
                                tableBuilder.setCellCount(tableElem.getTextContent());
                            } else if (tableElem.getNodeName().equals("durS")) {
                                tableBuilder.setDuration(tableElem.getTextContent());
                            }
                        }

                        ProgramInfo.Table table = tableBuilder.create();
                        if (table.isValid()) {
                            pgBuilder.addTable(table);
                        }
                    }
                }
            }

            // Partitions are collected from anywhere in the document and added in document order.
            // For each one, the text of its first type element is compared with the partition type
            // constants in turn. A type that matches none of them adds no partition.
            NodeList partitions = doc.getElementsByTagName("partition");
            for (int i = 0; i < partitions.getLength(); i++) {
                Element element = (Element) partitions.item(i);
                String type = XmlHandler.getFirstNode(element, "type").getTextContent();

                if (EnumPartitionType.IMAGE.equals(type)) {
                    pgBuilder.addPartition(parseImagePartitionInfo(element, playlistDir, mediaDir));

                } else if (EnumPartitionType.VIDEO.equals(type)) {
                    // Video, YouTube, stream, time and versatile partitions share one parser and
                    // differ only in the type passed in. That type is stored on the builder before
                    // any child is read.
                    pgBuilder.addPartition(parseVideoPartitionInfo(EnumPartitionType.VIDEO, element, playlistDir, mediaDir));

                } else if (EnumPartitionType.YOUTUBE.equals(type)) {
                    pgBuilder.addPartition(parseVideoPartitionInfo(EnumPartitionType.YOUTUBE, element, playlistDir, mediaDir));

                } else if (EnumPartitionType.STREAM.equals(type)) {
                    pgBuilder.addPartition(parseVideoPartitionInfo(EnumPartitionType.STREAM, element, playlistDir, mediaDir));

                } else if (EnumPartitionType.TIME.equals(type)) {
                    pgBuilder.addPartition(parseVideoPartitionInfo(EnumPartitionType.TIME, element, playlistDir, mediaDir));

                } else if (EnumPartitionType.VERSATILE.equals(type)) {
                    pgBuilder.addPartition(parseVideoPartitionInfo(EnumPartitionType.VERSATILE, element, playlistDir, mediaDir));

                } else if (EnumPartitionType.STXT.equals(type)) {
                    pgBuilder.addPartition(parseStxtPartitionInfo(element, playlistDir, mediaDir));

                } else if (EnumPartitionType.URL.equals(type)) {
                    pgBuilder.addPartition(parseUrlPartitionInfo(element, playlistDir, mediaDir));

                } else if (EnumPartitionType.LABEL.equals(type)) {
                    // Label and button partitions take only mediaDir because they load no playlist
                    // file. Table partitions need neither directory.
                    pgBuilder.addPartition(parseLabelPartitionInfo(element, mediaDir));

                } else if (EnumPartitionType.TABLE.equals(type)) {
                    pgBuilder.addPartition(parseTablePartition(element));

                } else if (EnumPartitionType.INTERACTION.equals(type)) {
                    pgBuilder.addPartition(parseInteractionPartition(element, playlistDir, mediaDir));

                } else if (EnumPartitionType.BUTTON.equals(type)) {
                    pgBuilder.addPartition(parseButtonPartition(element, mediaDir));

                } else if (EnumPartitionType.PDF.equals(type)) {
                    pgBuilder.addPartition(parsePdfPartition(element, playlistDir, mediaDir));
                }
            }

            // Every catch below logs and falls through to the single null return. The last catch,
            // for Exception, is what turns runtime failures in the helper parsers into a null
            // result instead of a thrown exception.
            return pgBuilder.create();
        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "parseProgramInfo(): " + pce.toString());
        } catch (SAXException sae) {
            Log.w(TAG, "parseProgramInfo(): " + sae.toString());
        } catch (IOException ioe) {
            Log.w(TAG, "parseProgramInfo(): " + ioe.toString());
        } catch (Exception e) {
            Log.w(TAG, "parseProgramInfo(): " + e.toString());
        }
        return null;
    }


    /**
     * Builds a label partition from the direct children ptid, ptname, param and label. A child
     * whose whole text content, descendants included, is empty is skipped, so an empty param or
     * label never reaches setParam or setLabel. The param and label builders are created once
     * outside the loop, so a repeated param or label element writes into the same builder as the
     * first.
     */
    private static LabelPartitionInfo parseLabelPartitionInfo(Element partition,
                                                              String mediaDir) {
        if (partition == null)
            return null;

        LabelPartitionInfo.Builder partitionBuilder = LabelPartitionInfo.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();
        LabelInfo.Builder labelBuilder = LabelInfo.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    // Coordinates are passed on as raw text. Only x, y, w and h are read; other
                    // param children are ignored.
                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("label")) {
                NodeList labelList = prop.getChildNodes();
                for(int j = 0; j < labelList.getLength(); j++) {
                    Node label = labelList.item(j);
                    if (label == null || label.getTextContent() == null)
                        continue;

                    if (label.getNodeName().equals("text")) {
                        labelBuilder.setText(label.getTextContent());

                    } else if (label.getNodeName().equals("color")) {
                        labelBuilder.setTextColor(label.getTextContent());

                    } else if (label.getNodeName().equals("file")) {
                        // The label's file is a media file name. It is resolved under mediaDir and
                        // checked by joinPath like the other media paths.
                        labelBuilder.setFile(joinPath(mediaDir, label.getTextContent()));

                    } else if (label.getNodeName().equals("align")) {
                        labelBuilder.setAlignment(label.getTextContent());

                    } else if (label.getNodeName().equals("family")) {
                        labelBuilder.setFontFamily(label.getTextContent());

                    } else if (label.getNodeName().equals("bgcolor")) {
                        labelBuilder.setBackgroundColor(label.getTextContent());

                    } else if (label.getNodeName().equals("style")) {
                        labelBuilder.setFontStyle(label.getTextContent());

                    } else if (label.getNodeName().equals("size")) {
                        labelBuilder.setFontSize(label.getTextContent());
                    }
                }
                partitionBuilder.setLabel(labelBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Walks the same children as the label partition but uses TablePartition's own Label builder.
     * Its label has no file child, so it needs no directory argument.
     */
    private static TablePartition parseTablePartition(Element partition) {
        if (partition == null)
            return null;

        TablePartition.Builder partitionBuilder = TablePartition.Builder.newInstance();
        TablePartition.Label.Builder labelBuilder = TablePartition.Label.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for (int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                // Param is built as in every other partition: x, y, w and h as text, with one
                // builder shared by repeated param elements.
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("label")) {
                NodeList labelList = prop.getChildNodes();
                for(int j = 0; j < labelList.getLength(); j++) {
                    Node label = labelList.item(j);
                    if (label == null || label.getTextContent() == null)
                        continue;

                    if (label.getNodeName().equals("text")) {
                        labelBuilder.setText(label.getTextContent());

                    } else if (label.getNodeName().equals("color")) {
                        labelBuilder.setTextColor(label.getTextContent());

                    } else if (label.getNodeName().equals("align")) {
                        labelBuilder.setAlignment(label.getTextContent());

                    } else if (label.getNodeName().equals("family")) {
                        labelBuilder.setFontFamily(label.getTextContent());

                    } else if (label.getNodeName().equals("bgcolor")) {
                        labelBuilder.setBackgroundColor(label.getTextContent());

                    } else if (label.getNodeName().equals("style")) {
                        labelBuilder.setFontStyle(label.getTextContent());

                    } else if (label.getNodeName().equals("size")) {
                        labelBuilder.setFontSize(label.getTextContent());
                    }
                }
                partitionBuilder.setLabel(labelBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds a URL partition. Besides the shared ptid, ptname, shuffle and geometry, a pl child
     * inside param names a playlist file. That file is loaded from playlistDir, parsed against
     * mediaDir and set as the default playlist. A url child supplies the browser and scale values.
     */
    private static UrlPartitionInfo parseUrlPartitionInfo(Element partition,
                                                          String playlistDir,
                                                          String mediaDir) {
        if (partition == null)
            return null;

        UrlPartitionInfo.Builder partitionBuilder = UrlPartitionInfo.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();
        UrlInfo.Builder urlBuilder = UrlInfo.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("pl")) {
                        // The pl text is both the file that is loaded and the file name stored on
                        // the playlist. If the loaded text is null or empty, or the XML cannot be
                        // parsed, parsePlaylistInfo returns null and no default playlist is set,
                        // with only the parse error logged. If two pl children appear, the later
                        // one is set last.
                        PlaylistInfo.Builder plBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, param.getTextContent())),
                                                                           mediaDir);
                        if (plBuilder != null)
                            partitionBuilder.setDefaultPlayList(plBuilder.setFileName(param.getTextContent()).create());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("url")) {
                NodeList urlList = prop.getChildNodes();
                for(int j = 0; j < urlList.getLength(); j++) {
                    Node url = urlList.item(j);
                    if (url == null || url.getTextContent() == null)
                        continue;

                    if (url.getNodeName().equals("browser")) {
                        urlBuilder.setBrowser(url.getTextContent());

                    } else if (url.getNodeName().equals("scale")) {
                        urlBuilder.setScale(url.getTextContent());

                    }
                }
                // As with param, the url builder lives outside the loop, so repeated url elements
                // write into the same builder.
                partitionBuilder.setUrlInfo(urlBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds an image partition from ptid, ptname, shuffle and param. The param's pl child loads
     * the default playlist as in the URL partition, and other children are ignored.
     */
    private static ImagePartitionInfo parseImagePartitionInfo(Element partition,
                                                              String playlistDir,
                                                              String mediaDir) {

        if (partition == null)
            return null;

        ImagePartitionInfo.Builder partitionBuilder = ImagePartitionInfo.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("pl")) {
                        PlaylistInfo.Builder plBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, param.getTextContent())),
                                                                           mediaDir);
                        if (plBuilder != null)
                            partitionBuilder.setDefaultPlayList(plBuilder.setFileName(param.getTextContent()).create());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * One parser serves all the video-like partition types. The type argument is set first so the
     * created partition carries it. It adds volume to the children read by the image parser.
     */
    private static VideoPartitionInfo parseVideoPartitionInfo(EnumPartitionType type,
                                                              Element partition,
                                                              String playlistDir,
                                                              String mediaDir) {
        if (partition == null)
            return null;

        VideoPartitionInfo.Builder partitionBuilder = VideoPartitionInfo.Builder.newInstance().setType(type);
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("pl")) {
                        // Playlist loading matches the other partitions: the file comes from
                        // playlistDir, its media sit under mediaDir, and the pl text is kept as
                        // the file name.
                        PlaylistInfo.Builder plBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, param.getTextContent())),
                                                                           mediaDir);
                        if (plBuilder != null)
                            partitionBuilder.setDefaultPlayList(plBuilder.setFileName(param.getTextContent()).create());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("volume")) {
                // Volume is passed as text. An empty volume element is skipped by the guard above,
                // so setVolume is not called for it.
                partitionBuilder.setVolume(prop.getTextContent());

            } else if (prop.getNodeName().equals("bgcolor")) {
                // NOT SUPPORT
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds an interaction partition, which, unlike the others, can hold several playlists. Each
     * playlist child is loaded and added in order, while the param's pl only records a file name.
     * That name is looked up among the loaded playlists only after all children are read, because
     * pl may come before or after the playlist elements it names.
     */
    private static InteractionPartition parseInteractionPartition(Element partition,
                                                                  String playlistDir,
                                                                  String mediaDir) {

        if (partition == null)
            return null;

        InteractionPartition.Builder partitionBuilder = InteractionPartition.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        // touchFileName and fileNames link the pl reference to the added playlists. fileNames gets
        // an entry exactly when addPlayList is called, so position i in fileNames matches the i-th
        // playlist added.
        String touchFileName = null;
        ArrayList<String> fileNames = new ArrayList<>();

        for (int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            String text = prop.getTextContent();

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(text);
            } else if (prop.getNodeName().equals("volume")) {
                partitionBuilder.setVolume(text);
            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(text);
            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(text);
            } else if (prop.getNodeName().equals("major") && text.equals("1")) {
                partitionBuilder.setMajor(true);

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());
                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());
                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());
                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());
                    } else if (param.getNodeName().equals("pl")) {
                        // The pl value is only remembered here. Resolving it waits until every
                        // playlist element has been loaded.
                        touchFileName = param.getTextContent();
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("video")) {
                // not handled

            } else if (prop.getNodeName().equals("url")) {
                // not handled

            } else if (prop.getNodeName().equals("playlist")) {
                // id, name and fileName start as empty strings and are applied only when a
                // playlist is added. A playlist element without a filename child, or whose file
                // fails to load or parse, is skipped together with its id and name.
                NodeList playList = prop.getChildNodes();
                String fileName = "";
                String id = "";
                String name = "";
                PlaylistInfo.Builder playListBuilder = null;

                for(int j = 0; j < playList.getLength(); j++) {
                    Node pl = playList.item(j);
                    if (pl == null || pl.getTextContent() == null)
                        continue;

                    if (pl.getNodeName().equals("id")) {
                        id = pl.getTextContent();
                    } else if (pl.getNodeName().equals("name")) {
                        name = pl.getTextContent();
                    } else if (pl.getNodeName().equals("filename")) {
                        fileName = pl.getTextContent();
                        // The file is loaded as soon as the filename child is met, while id and
                        // name are applied after the loop, so their order relative to filename
                        // does not matter. With two filename children, the later one replaces both
                        // the name and the loaded builder.
                        playListBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, fileName)), mediaDir);
                    }
                }

                if (playListBuilder != null) {
                    // The file name is recorded in the same step as addPlayList, which keeps the
                    // two sequences aligned by index.
                    fileNames.add(fileName);
                    partitionBuilder.addPlayList(playListBuilder.setId(id).setName(name).setFileName(fileName).create());
                }
            }
        }

        // For example, with playlists "a.xml" and then "b.xml" and a pl of "b.xml", the match is
        // at i = 1, so the second playlist becomes the default. If a file name repeats, the first
        // match wins, and a pl that names no loaded playlist leaves no default.
        if (touchFileName != null && fileNames.size() > 0) {
            for (int i = 0; i < fileNames.size(); i++) {
                if (touchFileName.equals(fileNames.get(i))) {
                    // A partition is created here only to read back the playlist at index i. The
                    // create call after the loop builds the partition that is returned.
                    partitionBuilder.setDefaultPlayList(partitionBuilder.create().getPlayList(i));
                    break;
                }
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds a button partition. Besides geometry, the param element carries the touch_pgid,
     * touch_ptid and touch_ptpl values stored as program, partition and playlist commands, plus an
     * API URL and a package command name with arguments. Each label element describes one state
     * and is kept only if that state is NORMAL or PRESSED.
     */
    private static ButtonPartition parseButtonPartition(Element partition,
                                                        String mediaDir) {
        if (partition == null)
            return null;

        ButtonPartition.Builder partitionBuilder = ButtonPartition.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            // length() <= 0 is the same test as isEmpty in the other parsers.
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().length() <= 0)
                continue;

            String text = prop.getTextContent();
            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(text);

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(text);

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("touch_pgid")) {
                        // The value is kept as it stands when ProgramCMD.getInstance recognises
                        // it. Otherwise it is treated as a program file name and its extension is
                        // removed, so "12.xml" becomes "12".
                        String cmd = param.getTextContent();
                        if (ButtonPartition.ProgramCMD.getInstance(cmd) == ButtonPartition.ProgramCMD.UNKNOWN) {
                            // @NOTE: get program id from file name
                            cmd = XmlHelper.getIDFromFileName(cmd);
                        }

                        partitionBuilder.setProgramCMD(cmd);

                    } else if (param.getNodeName().equals("touch_ptid")) {
                        partitionBuilder.setPartitionCMD(param.getTextContent());

                    } else if (param.getNodeName().equals("touch_ptpl")) {
                        partitionBuilder.setPlaylistCMD(param.getTextContent());

                    } else if (param.getNodeName().equals("btn_api_url")) {
                        partitionBuilder.setApiUrl(param.getTextContent());

                    } else if (param.getNodeName().equals("btn_exe_path")) {
                        partitionBuilder.setPackageCmdName(param.getTextContent());

                    } else if (param.getNodeName().equals("btn_exe_args")) {
                        partitionBuilder.setPackageCmdArgs(param.getTextContent());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());

            } else if (prop.getNodeName().equals("label")) {
                NodeList labelList = prop.getChildNodes();
                // A fresh Info builder is made for each label element, unlike the shared builders
                // elsewhere, so values from one state do not carry over into the next.
                ButtonPartition.Info.Builder infoBuilder = ButtonPartition.Info.Builder.newInstance();
                for(int j = 0; j < labelList.getLength(); j++) {
                    Node label = labelList.item(j);
                    if (label == null || label.getTextContent() == null)
                        continue;

                    if (label.getNodeName().equals("btn_state")) {
                        infoBuilder.setState(label.getTextContent());

                    } else if (label.getNodeName().equals("text")) {
                        infoBuilder.setText(label.getTextContent());

                    } else if (label.getNodeName().equals("family")) {
                        infoBuilder.setFontFamily(label.getTextContent());

                    } else if (label.getNodeName().equals("size")) {
                        infoBuilder.setFontSize(label.getTextContent());

                    } else if (label.getNodeName().equals("align")) {
                        infoBuilder.setAlignType(label.getTextContent());

                    } else if (label.getNodeName().equals("style")) {
                        infoBuilder.setTypeface(label.getTextContent());

                    } else if (label.getNodeName().equals("color")) {
                        infoBuilder.setFontColor(label.getTextContent());

                    } else if (label.getNodeName().equals("bgcolor")) {
                        infoBuilder.setBackgroundColor(label.getTextContent());

                    } else if (label.getNodeName().equals("bgimg")) {
                        // The background image is a media file name resolved under mediaDir
                        // through joinPath.
                        infoBuilder.setBackgroundPath(joinPath(mediaDir, label.getTextContent()));
                    }
                }
                ButtonPartition.Info info = infoBuilder.create();
                // The parsed state decides which slot the Info fills. A label with any other
                // state, or none, is built and then discarded. With two labels of the same state,
                // the later one is set last.
                if (info.getState() == ButtonPartition.State.NORMAL) {
                    partitionBuilder.setInfoNormal(info);

                } else if (info.getState() == ButtonPartition.State.PRESSED) {
                    partitionBuilder.setInfoPressed(info);
                }
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds a PDF partition from the same children as the image partition: ptid, ptname, shuffle
     * and param, whose pl loads the default playlist.
     */
    private static PdfPartition parsePdfPartition(Element partition,
                                                  String playlistDir,
                                                  String mediaDir) {
        if (partition == null)
            return null;

        PdfPartition.Builder partitionBuilder = PdfPartition.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("pl")) {
                        PlaylistInfo.Builder plBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, param.getTextContent())),
                                                                           mediaDir);
                        if (plBuilder != null)
                            partitionBuilder.setDefaultPlayList(plBuilder.setFileName(param.getTextContent()).create());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Builds an Stxt partition with the same children and playlist loading as the image and PDF
     * partitions.
     */
    private static StxtPartitionInfo parseStxtPartitionInfo(Element partition,
                                                            String playlistDir,
                                                            String mediaDir) {
        if (partition == null)
            return null;

        StxtPartitionInfo.Builder partitionBuilder = StxtPartitionInfo.Builder.newInstance();
        PartitionInfo.Param.Builder paramBuilder = PartitionInfo.Param.Builder.newInstance();

        NodeList props = partition.getChildNodes();
        for(int i = 0; i < props.getLength(); i++) {
            Node prop = props.item(i);
            if (prop == null || prop.getTextContent() == null || prop.getTextContent().isEmpty())
                continue;

            if (prop.getNodeName().equals("ptid")) {
                partitionBuilder.setId(prop.getTextContent());

            } else if (prop.getNodeName().equals("ptname")) {
                partitionBuilder.setName(prop.getTextContent());

            } else if (prop.getNodeName().equals("shuffle")) {
                partitionBuilder.setShuffle(prop.getTextContent());

            } else if (prop.getNodeName().equals("param")) {
                NodeList params = prop.getChildNodes();
                for(int j = 0; j < params.getLength(); j++) {
                    Node param = params.item(j);
                    if (param == null || param.getTextContent() == null)
                        continue;

                    if (param.getNodeName().equals("x")) {
                        paramBuilder.setX(param.getTextContent());

                    } else if (param.getNodeName().equals("y")) {
                        paramBuilder.setY(param.getTextContent());

                    } else if (param.getNodeName().equals("w")) {
                        paramBuilder.setWidth(param.getTextContent());

                    } else if (param.getNodeName().equals("h")) {
                        paramBuilder.setHeight(param.getTextContent());

                    } else if (param.getNodeName().equals("pl")) {
                        PlaylistInfo.Builder plBuilder = parsePlaylistInfo(FileHandler.loadText(joinPath(playlistDir, param.getTextContent())),
                                                                           mediaDir);
                        if (plBuilder != null)
                            partitionBuilder.setDefaultPlayList(plBuilder.setFileName(param.getTextContent()).create());
                    }
                }
                partitionBuilder.setParam(paramBuilder.create());
            }
        }
        return partitionBuilder.create();
    }

    /**
     * Parses a playlist document and returns the builder rather than a built PlaylistInfo, so
     * callers can still set the file name, id or name before calling create. It returns null for
     * null or empty text and for configuration, SAX or I/O errors, which are logged. Runtime
     * exceptions are not caught here and pass to the caller, such as NumberFormatException from a
     * numeric child or IllegalArgumentException from joinPath.
     */
    private static PlaylistInfo.Builder parsePlaylistInfo(String xmlString, String mediaDir) {
        if (xmlString == null || xmlString.length() == 0)
            return null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource source = new InputSource(new StringReader(xmlString));
            Document doc = builder.parse(source);
            PlaylistInfo.Builder playlistBuilder = PlaylistInfo.Builder.newInstance();

            // media_info elements are collected at any depth and added in document order. Each
            // one's type is the text of its first type element, mapped through
            // EnumMediaType.getInstance.
            NodeList infos = doc.getElementsByTagName("media_info");
            for (int i = 0; i < infos.getLength(); i++) {
                Element info = (Element) infos.item(i);
                EnumMediaType type = EnumMediaType.getInstance(XmlHandler.getFirstNode(info, "type").getTextContent());
                // Entries of an unrecognised type are dropped rather than added as UNKNOWN media.
                if (type == EnumMediaType.UNKNOWN)
                    continue;

                // TIME, STXT, RSS and PDF have their own parsers because they read extra or
                // different children. Every other known type goes to the generic parseMediaInfo
                // with its type attached.
                if (type == EnumMediaType.TIME) {
                    playlistBuilder.add(parseTimeMediaInfo(info, mediaDir));

                } else if (type == EnumMediaType.STXT) {
                    playlistBuilder.add(parseStxtMediaInfo(info, mediaDir));

                } else if (type == EnumMediaType.RSS) {
                    playlistBuilder.add(parseRssMediaInfo(info, mediaDir));

                } else if (type == EnumMediaType.PDF) {
                    playlistBuilder.add(parsePdfMediaInfo(info, mediaDir));

                } else {
                    playlistBuilder.add(parseMediaInfo(type, info, mediaDir));
                }
            }
            return playlistBuilder;

        } catch (ParserConfigurationException pce) {
            Log.w(TAG, "parsePlaylistInfo(): " + pce.toString());
        } catch (SAXException sae) {
            Log.w(TAG, "parsePlaylistInfo(): " + sae.toString());
        } catch (IOException ioe) {
            Log.w(TAG, "parsePlaylistInfo(): " + ioe.toString());
        }
        return null;
    }

    /**
     * Builds a generic media entry of the given type from the rpt, title, desc, file, t, effect
     * and odr children. rpt, t and odr are parsed with Integer.parseInt, so text such as "10s"
     * throws NumberFormatException out of this method. The effect text is mapped through
     * EnumMediaEffectType.getInstance.
     */
    private static MediaInfo parseMediaInfo(EnumMediaType type, Element info, String mediaDir) {
        if (info == null)
            return null;

        MediaInfo.Builder mediaBuilder = MediaInfo.Builder.newInstance();
        mediaBuilder.setType(type);

        NodeList props = info.getChildNodes();
        for (int j = 0; j < props.getLength(); j++) {
            Node prop = props.item(j);
            String text = prop.getTextContent();
            if (prop == null || text == null || text.isEmpty())
                continue;

            if (prop.getNodeName().equals("rpt")) {
                mediaBuilder.setRepeatTime(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("title")) {
                mediaBuilder.setTitle(text);

            } else if (prop.getNodeName().equals("desc")) {
                mediaBuilder.setDesc(text);

            } else if (prop.getNodeName().equals("file")) {
                // How the file text becomes a path depends on the type. URL, YOUTUBE and STREAM
                // entries keep it as given, HTML entries get SystemConfig.Interaction.LOCALHOST
                // put in front, and every other type is resolved under mediaDir through joinPath.
                // For example, "a.mp4" with mediaDir "/m" becomes "/m/a.mp4".
                if (type == EnumMediaType.URL || type == EnumMediaType.YOUTUBE || type == EnumMediaType.STREAM) {
                    mediaBuilder.setFileName(text);

                } else if (type == EnumMediaType.HTML) {
                    mediaBuilder.setFileName(SystemConfig.Interaction.LOCALHOST + text);

                } else {
                    mediaBuilder.setFileName(joinPath(mediaDir, text));
                }
                // The id is always the raw file text, before any prefix or directory is added, so
                // two entries naming the same file get equal ids.
                mediaBuilder.setId(text);

            } else if (prop.getNodeName().equals("t")) {
                mediaBuilder.setDuration(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("effect")) {
                mediaBuilder.setEffect(EnumMediaEffectType.getInstance(text));

            } else if (prop.getNodeName().equals("odr")) {
                mediaBuilder.setOrder(Integer.parseInt(text));
            }
        }
        return mediaBuilder.create();
    }

    /**
     * Builds a TIME media entry. It differs from the generic parser in two ways: desc holds three
     * pipe-separated integers, and a style child supplies LabelInfo values for background and text
     * color, font family, size and move.
     */
    private static TimeMediaInfo parseTimeMediaInfo(Element info, String mediaDir) {
        if (info == null)
            return null;

        TimeMediaInfo.Builder mediaBuilder = TimeMediaInfo.Builder.newInstance();
        NodeList props = info.getChildNodes();
        for (int j = 0; j < props.getLength(); j++) {
            Node prop = props.item(j);
            String text = prop.getTextContent();
            if (prop == null || text == null || text.isEmpty())
                continue;

            if (prop.getNodeName().equals("rpt")) {
                mediaBuilder.setRepeatTime(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("title")) {
                mediaBuilder.setTitle(text);

            } else if (prop.getNodeName().equals("desc")) {
                // The pipe is escaped because split takes a regular expression. "1|2|3" sets date
                // type 1, week type 2 and time type 3, while "1|2" has fewer than three parts and
                // sets none. Parts after the third are ignored. A non-integer part throws
                // NumberFormatException, possibly after the earlier parts were already set.
                String[] arr = text.split("\\|");
                if (arr.length >= 3) {
                    mediaBuilder.setDateType(Integer.parseInt(arr[0]));
                    mediaBuilder.setWeekType(Integer.parseInt(arr[1]));
                    mediaBuilder.setTimeType(Integer.parseInt(arr[2]));
                }

            } else if (prop.getNodeName().equals("file")) {
                // Time entries always resolve the file under mediaDir through joinPath; no type
                // check applies here.
                mediaBuilder.setFileName(joinPath(mediaDir, text));
                mediaBuilder.setId(text);

            } else if (prop.getNodeName().equals("t")) {
                mediaBuilder.setDuration(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("effect")) {
                mediaBuilder.setEffect(EnumMediaEffectType.getInstance(text));

            } else if (prop.getNodeName().equals("odr")) {
                mediaBuilder.setOrder(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("style")) {
                // A new LabelInfo builder is made for each style element. Only bgcolor, color,
                // family, size and move are read, each as raw text.
                NodeList styles = prop.getChildNodes();
                LabelInfo.Builder styleBuilder = LabelInfo.Builder.newInstance();
                for(int k = 0; k < styles.getLength(); k++) {
                    Node style = styles.item(k);
                    if (style == null || style.getTextContent() == null)
                        continue;

                    if (style.getNodeName().equals("bgcolor")) {
                        styleBuilder.setBackgroundColor(style.getTextContent());

                    } else if (style.getNodeName().equals("color")) {
                        styleBuilder.setTextColor(style.getTextContent());

                    } else if (style.getNodeName().equals("family")) {
                        styleBuilder.setFontFamily(style.getTextContent());

                    } else if (style.getNodeName().equals("size")) {
                        styleBuilder.setFontSize(style.getTextContent());

                    } else if (style.getNodeName().equals("move")) {
                        styleBuilder.setMove(style.getTextContent());
                    }
                }
                mediaBuilder.setStyleInfo(styleBuilder.create());
            }
        }
        return mediaBuilder.create();
    }

    /**
     * Builds an STXT media entry from the generic children, with the file always under mediaDir,
     * plus a style child read into a LabelInfo the same way as for TIME entries. Here desc is kept
     * as plain text.
     */
    private static StxtMediaInfo parseStxtMediaInfo(Element info, String mediaDir) {
        if (info == null)
            return null;

        StxtMediaInfo.Builder mediaBuilder = StxtMediaInfo.Builder.newInstance();
        NodeList props = info.getChildNodes();
        for (int j = 0; j < props.getLength(); j++) {
            Node prop = props.item(j);
            String text = prop.getTextContent();
            if (prop == null || text == null || text.isEmpty())
                continue;

            if (prop.getNodeName().equals("rpt")) {
                mediaBuilder.setRepeatTime(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("title")) {
                mediaBuilder.setTitle(text);

            } else if (prop.getNodeName().equals("desc")) {
                mediaBuilder.setDesc(text);

            } else if (prop.getNodeName().equals("file")) {
                // Unlike parseMediaInfo, no type check decides the path, so the file always goes
                // through joinPath and the raw text becomes the id.
                mediaBuilder.setFileName(joinPath(mediaDir, text));
                mediaBuilder.setId(text);

            } else if (prop.getNodeName().equals("t")) {
                mediaBuilder.setDuration(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("effect")) {
                mediaBuilder.setEffect(EnumMediaEffectType.getInstance(text));

            } else if (prop.getNodeName().equals("odr")) {
                mediaBuilder.setOrder(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("style")) {
                NodeList styles = prop.getChildNodes();
                LabelInfo.Builder styleBuilder = LabelInfo.Builder.newInstance();
                for(int k = 0; k < styles.getLength(); k++) {
                    Node style = styles.item(k);
                    if (style == null || style.getTextContent() == null)
                        continue;

                    if (style.getNodeName().equals("bgcolor")) {
                        styleBuilder.setBackgroundColor(style.getTextContent());

                    } else if (style.getNodeName().equals("color")) {
                        styleBuilder.setTextColor(style.getTextContent());

                    } else if (style.getNodeName().equals("family")) {
                        styleBuilder.setFontFamily(style.getTextContent());

                    } else if (style.getNodeName().equals("size")) {
                        styleBuilder.setFontSize(style.getTextContent());

                    } else if (style.getNodeName().equals("move")) {
                        styleBuilder.setMove(style.getTextContent());
                    }
                }
                mediaBuilder.setStyleInfo(styleBuilder.create());
            }
        }
        return mediaBuilder.create();
    }

    /**
     * Builds an RSS media entry. It reads the same children with the same handling as the STXT
     * parser and differs only in the builder type.
     */
    private static RssMediaInfo parseRssMediaInfo(Element info, String mediaDir) {
        if (info == null)
            return null;

        RssMediaInfo.Builder mediaBuilder = RssMediaInfo.Builder.newInstance();
        NodeList props = info.getChildNodes();
        for (int j = 0; j < props.getLength(); j++) {
            Node prop = props.item(j);
            String text = prop.getTextContent();
            if (prop == null || text == null || text.isEmpty())
                continue;

            if (prop.getNodeName().equals("rpt")) {
                mediaBuilder.setRepeatTime(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("title")) {
                mediaBuilder.setTitle(text);

            } else if (prop.getNodeName().equals("desc")) {
                mediaBuilder.setDesc(text);

            } else if (prop.getNodeName().equals("file")) {
                // The file is resolved under mediaDir and the raw text becomes the id, as for the
                // other typed entries.
                mediaBuilder.setFileName(joinPath(mediaDir, text));
                mediaBuilder.setId(text);

            } else if (prop.getNodeName().equals("t")) {
                mediaBuilder.setDuration(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("effect")) {
                mediaBuilder.setEffect(EnumMediaEffectType.getInstance(text));

            } else if (prop.getNodeName().equals("odr")) {
                mediaBuilder.setOrder(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("style")) {
                NodeList styles = prop.getChildNodes();
                LabelInfo.Builder styleBuilder = LabelInfo.Builder.newInstance();
                for(int k = 0; k < styles.getLength(); k++) {
                    Node style = styles.item(k);
                    if (style == null || style.getTextContent() == null)
                        continue;

                    if (style.getNodeName().equals("bgcolor")) {
                        styleBuilder.setBackgroundColor(style.getTextContent());

                    } else if (style.getNodeName().equals("color")) {
                        styleBuilder.setTextColor(style.getTextContent());

                    } else if (style.getNodeName().equals("family")) {
                        styleBuilder.setFontFamily(style.getTextContent());

                    } else if (style.getNodeName().equals("size")) {
                        styleBuilder.setFontSize(style.getTextContent());

                    } else if (style.getNodeName().equals("move")) {
                        styleBuilder.setMove(style.getTextContent());
                    }
                }
                mediaBuilder.setStyleInfo(styleBuilder.create());
            }
        }
        return mediaBuilder.create();
    }

    /**
     * Builds a PDF media entry from rpt, title, file, t, odr and page_count; it reads no desc,
     * effect or style. page_count is parsed with Integer.parseInt like the other numeric children,
     * so non-numeric text throws out of this method.
     */
    private static PdfMediaInfo parsePdfMediaInfo(Element info, String mediaDir) {
        if (info == null)
            return null;

        PdfMediaInfo.Builder mediaBuilder = PdfMediaInfo.Builder.newInstance();
        NodeList props = info.getChildNodes();
        for (int j = 0; j < props.getLength(); j++) {
            Node prop = props.item(j);
            String text = prop.getTextContent();
            if (prop == null || text == null || text.isEmpty())
                continue;

            if (prop.getNodeName().equals("rpt")) {
                mediaBuilder.setRepeatTime(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("title")) {
                mediaBuilder.setTitle(text);

            } else if (prop.getNodeName().equals("file")) {
                // The file is always resolved under mediaDir through joinPath, and the unprefixed
                // name is kept as the id.
                mediaBuilder.setFileName(joinPath(mediaDir, text));
                mediaBuilder.setId(text);

            } else if (prop.getNodeName().equals("t")) {
                mediaBuilder.setDuration(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("odr")) {
                mediaBuilder.setOrder(Integer.parseInt(text));

            } else if (prop.getNodeName().equals("page_count")) {
                mediaBuilder.setPageCount(Integer.parseInt(text));
            }
        }
        return mediaBuilder.create();
    }
}
