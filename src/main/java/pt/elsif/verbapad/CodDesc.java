/*
 * Holds a code and description pair together with TextAbove, an int PoeCaption, three bitmaps for
 * a button's normal, pressed and disabled states, a free Tag and the key of its image in an image
 * buffer. Constructors of growing length fill the given fields and default the rest to empty
 * strings, 0 or null. Getters and setters read and write the fields directly, with no checks.
 */
package pt.elsif.verbapad;

import android.graphics.Bitmap;

public  class CodDesc {
        private String Codigo;
        private String Descricao;
        private String TextAbove;
        /**
         * Stored and returned as given; nothing in this class reads its value.
         */
        private int PoeCaption;

        /*
        ** Controlo de Imagem a pôr no BUTTON como Img nor, pressed e disabled
         */
        private Bitmap Img_nor;
        private Bitmap Img_pressed;
        private Bitmap Img_disabled;

        /*
         ** CONTROLO ESPECIFICO, NÃO É ANALISADO, ALTERADO OU TOCADO POR NENHUMA FUNÇÃO DA CLASSE PARENTE
         ** Campo TAG para uso do Utilizador
         */
        private String Tag;

    /*
         ** IMAGE KEY, é utilizada para por a klave associada à imagem presente no IMAGE BUFFER,
         ** de forma a facilitar a pesquisa à chave para limpesa quando a imagem deixa de ser utilizada.
     */
        private String ImgKey;

        /**
         * Every String field starts as "" and every Bitmap as null, so a getter returns null only
         * for an image, unless a setter or a constructor stores a null.
         */
        public CodDesc() {
                Codigo = "";
                Descricao = "";
                TextAbove = "";
                PoeCaption = 0;
                Img_nor = null;
                Img_pressed = null;
                Img_disabled = null;
                Tag = "";
                ImgKey = "";
        }
        /**
         * Cod and Des are stored as given, so a null passed here comes back from getCodigo and
         * getDescricao.
         */
        public CodDesc(String Cod, String Des) {
                Codigo = Cod;
                Descricao = Des;
                TextAbove = "";
                PoeCaption = 0;
                Img_nor = null;
                Img_pressed = null;
                Img_disabled = null;
                Tag = "";
                ImgKey = "";
        }
        public CodDesc(String Cod, String Des, Bitmap _img_nor, Bitmap _img_pressed, Bitmap _img_disabled) {
                Codigo = Cod;
                Descricao = Des;
                TextAbove = "";
                PoeCaption = 0;
                Img_nor = _img_nor;
                Img_pressed = _img_pressed;
                Img_disabled = _img_disabled;
                Tag = "";
                ImgKey = "";
        }
        /**
         * Only Tag and ImgKey take defaults here.
         */
        public CodDesc(String Cod, String Desc, int _PoeCaption, Bitmap _img_nor, Bitmap _img_pressed, Bitmap _img_disabled, String _TextAbove) {
                Codigo = Cod;
                Descricao = Desc;
                TextAbove = _TextAbove;
                PoeCaption = _PoeCaption;
                Img_nor = _img_nor;
                Img_pressed = _img_pressed;
                Img_disabled = _img_disabled;
                Tag = "";
                ImgKey = "";
        }

        /**
         * Construtor com todos os campos, incluindo a Tag
         * @param _Tag Campo TAG para uso do Utilizador
         */
        public CodDesc(String Cod, String Desc, int _PoeCaption, Bitmap _img_nor, Bitmap _img_pressed, Bitmap _img_disabled, String _TextAbove, String _Tag) {
                Codigo = Cod;
                Descricao = Desc;
                TextAbove = _TextAbove;
                PoeCaption = _PoeCaption;
                Img_nor = _img_nor;
                Img_pressed = _img_pressed;
                Img_disabled = _img_disabled;
                // Tag is first set to "" and then replaced by _Tag through setTag, so it ends up
                // as _Tag, even when that is null.
                Tag = "";
                ImgKey = "";

                setTag(_Tag);
        }

        public String getCodigo() {
                return Codigo;
        }
        public void setCodigo(String codigo) {
                Codigo = codigo;
        }
        public String getDescricao() {
                return Descricao;
        }
        public void setDescricao(String descricao) {
                Descricao = descricao;
        }
        public String getTextAbove() {
                return TextAbove;
        }
        public void setTextAbove(String textAbove) {
                TextAbove = textAbove;
        }

        public Bitmap getImg_nor() {
                return Img_nor;
        }
        /**
         * The bitmap reference is stored as given; the same object may be shared with whoever
         * passed it in.
         */
        public void setImg_nor(Bitmap img_nor) {
                this.Img_nor = img_nor;
        }

        public Bitmap getImg_pressed() {
                return Img_pressed;
        }
        public void setImg_pressed(Bitmap img_pressed) {
                this.Img_pressed = img_pressed;
        }

        public Bitmap getImg_disabled() {
                return Img_disabled;
        }
        public void setImg_disabled(Bitmap img_disabled) {
                this.Img_disabled = img_disabled;
        }

        public int getPoeCaption() {
                return PoeCaption;
        }
        public void setPoeCaption(int PoeCaption) {
                this.PoeCaption = PoeCaption;
        }

        public String getTag() {
                return Tag;
        }
        public void setTag(String _Tag) {
                this.Tag = _Tag;
        }

        public String getImgKey() {
                return ImgKey;
        }
        /**
         * Nothing in this class keeps ImgKey in step with the images, so code that fills the image
         * buffer must set it.
         */
        public void setImgKey(String _ImgKey) {
                this.ImgKey = _ImgKey;
        }

}
